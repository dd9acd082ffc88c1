/*
 * Parses an MD5 text mesh from an Android raw resource and draws the result. load walks the file
 * token by token through three states. Outside any block it reads header values. Inside joints,
 * each joint line becomes a Skeleton joint. Inside a mesh block, the vert, tri and weight lists
 * are read whole and turned into vertex positions by summing weighted offsets, each rotated and
 * moved by its joint. Each mesh block yields one Mesh and one Texture stored at the same index.
 * draw then renders the meshes, wrapped in the optional transformation.
 */
package com.lorriro.opengl.md5;

import android.util.Log;

import com.lorriro.common.Utils;
import com.lorriro.opengl.Drawable;
import com.lorriro.opengl.GL_Transformation;
import com.lorriro.opengl.Mesh;
import com.lorriro.opengl.Quaternion;
import com.lorriro.opengl.R;
import com.lorriro.opengl.Renderer;
import com.lorriro.opengl.Texture;
import com.lorriro.opengl.Vec3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.microedition.khronos.opengles.GL10;

public class MD5Mesh implements Drawable
{


    /**
     * Copied into each Mesh as load builds it, so changing it after load has no effect on meshes
     * already built.
     */
    private boolean mCCW_VertexWinding = true;
    /**
     * Optional; while null, draw leaves the current GL matrix untouched.
     */
    private GL_Transformation mTransformation = null;
    
    /**
     * Read from numJoints before the joints block; sizes the Skeleton created there and sets how
     * many joint lines that block reads.
     */
    int mNumJoints;
    int mNumMeshes;
    /**
     * mMeshes and mTextures are both sized by numMeshes, and index i in each belongs to the i-th
     * mesh block of the file.
     */
    Mesh mMeshes[];
    Texture mTextures[];

    /**
     * @return the skeleton
     */
    public Skeleton getSkeleton ()
    {
        return mSkeleton;
    }

    /**
     * @param pSkeleton the skeleton to set
     */
    public void setSkeleton ( Skeleton pSkeleton )
    {
        mSkeleton = pSkeleton;
    }


    /**
     * Must be set before the first mesh block is parsed, because vertex positions are computed
     * from its joints; the joints block fills it, or load(int, Skeleton) supplies it.
     */
    Skeleton mSkeleton;

    /**
     * One vert line: texture coordinates plus a run of countWeight consecutive weight entries
     * beginning at startWeight.
     */
    private class MD5Vert
    {
        float s, t;
        int startWeight;
        int countWeight;
    }

    /**
     * pos is an offset in the joint's own frame; weight is the bias that scales that joint's share
     * of the vertex position.
     */
    private class MD5Weight
    {
        Vec3 pos = new Vec3();
        float weight;
        int jointIndex;
    }

    /**
     * Indices are shorts because they are copied straight into the short index buffer handed to
     * Mesh.init.
     */
    private class MD5Tri
    {
        short [] vertIndex = new short [3];
    }
    public MD5Mesh ()
    {  
    }
    
    public void setTransformation(GL_Transformation transformation)
    {
        mTransformation  = transformation;
    }
    
    /**
     * Builds a new skeleton from the file's joints block.
     */
    public boolean load ( int pRessource)
    {
        return load( pRessource, true );
    }

    /**
     * Sets the skeleton first, because with loadSkeleton false the joint lines are skipped and
     * mSkeleton is left as given.
     */
    public boolean load ( int pRessource, Skeleton pSkeleton  )
    {
        mSkeleton = pSkeleton;
        return load( pRessource, false );
    }

    /**
     * The file must declare numMeshes before any mesh block, and mSkeleton must be available
     * before the first one. Returns false only when reading throws IOException; a bad number, a
     * short line or a missing line raises an unchecked exception that leaves load, while finally
     * still closes the stream.
     */
    public boolean load ( int pRessource, boolean loadSkeleton )
    {
        String line;
        // Holds the previous token, possibly from an earlier line, so a keyword such as numMeshes
        // is paired with the value after it; starting empty means the first token matches no
        // keyword.
        String lastToken = "";
        String currentToken = "";

        StringTokenizer tokens = new StringTokenizer( "" );

        int currentBlock = NODATABLOCK;
        // Next free slot in mMeshes and mTextures; a file with more mesh blocks than numMeshes
        // overruns the arrays.
        int meshesLoaded = 0;

        Utils.log( "mesh", "start loading" );

        // Resources come from the context held by Renderer, so it must be set before load is
        // called.
        BufferedReader levelStream = new BufferedReader( new InputStreamReader( Renderer.getContext ().getResources ().openRawResource ( pRessource ) ));
        try    //lese ganze Datei
        {
            
            line = levelStream.readLine();
            while ( line != null )
            {
                //analysing line
                tokens = new StringTokenizer( line );
                //read line by token
                while ( tokens.hasMoreTokens () )
                {
                    currentToken = tokens.nextToken();

                    switch ( currentBlock )
                    {
                    case NODATABLOCK: //kein inhalt

                        // Header values follow their keyword, as in numJoints 33, so the value is
                        // taken when the previous token is the keyword.
                        if ( lastToken.equals( "numJoints" ) )
                        {
                            //für später setzen der werte notwendig (skelett verwendung)
                            mNumJoints = Integer.parseInt( currentToken );
                        }
                        else if ( lastToken.equals( "numMeshes" ) )
                        {
                            mNumMeshes = Integer.parseInt( currentToken );
                            // Declaring numMeshes again reallocates both arrays and drops any
                            // meshes loaded before it.
                            mMeshes = new Mesh[mNumMeshes];
                            mTextures = new Texture[mNumMeshes];
                            //für später setzen der kleinen mesh
                            meshesLoaded = 0;
                        }                                                
                        else if( currentToken.equals( "{" ) )
                        {
                            // A brace opens a block only after joints or mesh; other braces
                            // outside blocks are ignored.
                            if ( lastToken.equals( "joints" ) )
                            {
                                //falls {  nach joints kommt
                                currentBlock = JOINTSBLOCK;   
                                Utils.log( "mesh", "joints Block" );
                            }
                            if ( lastToken.equals( "mesh" ) )
                            {
                                //falls { nach mesh kommt 
                                currentBlock = MESHBLOCK;                               
                                Utils.log( "mesh", "mesh Block" );
                            }
                        }
                        break;

                    case JOINTSBLOCK:   //joints aktiv
                                                          
                        // Closing brace of the joints block, reached either on the line after the
                        // last joint or as a token while joints are being skipped.
                        if( currentToken.equals( "}" ) )
                        {
                            currentBlock = NODATABLOCK;
                            break;
                        }
                        
                        // With loadSkeleton false, every joint-line token lands here and is
                        // discarded until the closing brace.
                        if( loadSkeleton ) 
                        {
                            // Replaces any skeleton set earlier, sized by the numJoints value read
                            // in the header.
                            mSkeleton = new Skeleton(mNumJoints);
                            
        
                            for( int i = 0; i < mNumJoints; i++)
                            {
                                // The token that entered this case came from the first joint line,
                                // which is already in line, so only later joints read a new line.
                                if( i > 0 )
                                {
                                    line=levelStream.readLine();
                                }
        
                                tokens = new StringTokenizer( line );
        
                                Vec3 pos = new Vec3(); 
                                Quaternion orientation = new Quaternion();
                                float x, y, z;
        
                                //lese nur erstes element des joints
                                currentToken = tokens.nextToken();
        
                                String name = currentToken;
                                // Expected layout: name parent ( px py pz ) ( qx qy qz ); the
                                // skipped tokens are the parentheses, and a parent of -1 marks a
                                // root.
                                int parent = Integer.parseInt(tokens.nextToken());
                                //zeug überspringen
                                tokens.nextToken();
                                //pos auswerten
                                pos.x=Float.parseFloat(tokens.nextToken());
                                pos.y=Float.parseFloat(tokens.nextToken());
                                pos.z=Float.parseFloat(tokens.nextToken());
                                //zeug überspringen
                                tokens.nextToken();
                                tokens.nextToken();
                                //orientation auswerten
                                x=Float.parseFloat(tokens.nextToken());
                                y=Float.parseFloat(tokens.nextToken());
                                currentToken = tokens.nextToken();
                                z=Float.parseFloat(currentToken);
                                // Only three orientation components are stored in the file, and
                                // only those three are passed to the quaternion.
                                orientation.set(x, y, z);
                                         
                                // Emptying the tokenizer ends the inner loop, so the next outer
                                // read takes the line after the last joint, which must be the
                                // closing brace.
                                tokens = new StringTokenizer( "" );        
                                
                                mSkeleton.addJoint( name, parent, pos, orientation );
        }
        }
                            break;
    
                    case MESHBLOCK: //mesh block aktiv
                    {

                        // Closing brace of a mesh block, met on the line read after the last
                        // weight.
                        if( currentToken.equals( "}" ) )
                        {
                            currentBlock = NODATABLOCK;
                            break;
                        }
                        
                        //textur referenz überspringen
                        tokens.nextToken();
                        
                        // The shader name has just been skipped; every mesh gets a new Texture
                        // built from the same drawable resource.
                        Texture newTexture = new Texture();
                        newTexture.create( R.drawable.testtexture ); 
                        mTextures[meshesLoaded] = newTexture;
                        
                        //zeugs überspringen
                        line = levelStream.readLine();              
                        // Together with the read above, skips the blank line after shader and
                        // lands on numverts N, so exactly one line must separate the sections.
                        line = levelStream.readLine();
                        tokens = new StringTokenizer(line);
                        tokens.nextToken();
                        int numVerts = Integer.parseInt(tokens.nextToken());
                        //vertices einlesen
                        MD5Vert[] md5Verts = new MD5Vert[numVerts];
        
                        for( int i = 0; i < numVerts; i++)
                        {
                            line = levelStream.readLine();
                            tokens = new StringTokenizer(line);
        
                            MD5Vert newMd5Vert = new MD5Vert();
        
                            // Vert layout: vert index ( s t ) startWeight countWeight; the skipped
                            // tokens are the keyword, the index and the parentheses.
                            tokens.nextToken();tokens.nextToken();tokens.nextToken();
                            newMd5Vert.s = Float.parseFloat(tokens.nextToken());
                            newMd5Vert.t = Float.parseFloat(tokens.nextToken());
        
                            tokens.nextToken();
        
                            newMd5Vert.startWeight=Integer.parseInt(tokens.nextToken());
                            newMd5Vert.countWeight=Integer.parseInt(tokens.nextToken());
        
                            md5Verts[i]=newMd5Vert;
                        }

                        line = levelStream.readLine();              
                        // Skips the blank line after the verts and lands on numtris N.
                        line = levelStream.readLine();
                        tokens = new StringTokenizer(line);
                        tokens.nextToken();
                        
                        int numTris = Integer.parseInt(tokens.nextToken());
        
                        MD5Tri[] md5Tris = new MD5Tri[numTris];
                        for( int i = 0; i < numTris; i++)
                        {
                            line =levelStream.readLine();
                            tokens = new StringTokenizer(line);
                            MD5Tri newMd5Tri = new MD5Tri();
        
                            //tri index index1 index2 index3
                            tokens.nextToken();
                            tokens.nextToken();
                            // Tri layout: tri index a b c, with the keyword and index skipped
                            // above.
                            for( int j = 0; j < 3; j++)
                            {
                                currentToken = tokens.nextToken();
                                // Values above 32767 throw NumberFormatException, which ends the
                                // whole load.
                                newMd5Tri.vertIndex[j]=Short.parseShort( currentToken );
                            }
        
                            md5Tris[i] = newMd5Tri;
                        }
        
                        line = levelStream.readLine();                    
                        // Skips the blank line after the tris and lands on numweights N.
                        line = levelStream.readLine();
                        tokens = new StringTokenizer(line);
                        tokens.nextToken();
                        currentToken = tokens.nextToken();
        
                        int numWeights = Integer.parseInt( currentToken );
                        MD5Weight [] md5Weights = new MD5Weight [numWeights];
        
                        for( int i = 0; i < numWeights; i++ )
                        {
                            line = levelStream.readLine();
                            tokens = new StringTokenizer(line);
                            MD5Weight newMd5Weight = new MD5Weight();
        
                            //weight index jointindex weight pos ( Float Float Float) 
        
                            //index überspringen
                            tokens.nextToken();
                            // Weight layout: weight index joint bias ( x y z ); after the keyword
                            // and index come the joint index and bias, then the open parenthesis
                            // is skipped.
                            tokens.nextToken();
                            //joint index
                            newMd5Weight.jointIndex = Integer.parseInt(tokens.nextToken());
                            newMd5Weight.weight = Float.parseFloat(tokens.nextToken());
                            //zeugs überspringen
                            tokens.nextToken();
                            //position parsen
                            currentToken = tokens.nextToken();
                            newMd5Weight.pos.x = Float.parseFloat( currentToken );
        
                            currentToken = tokens.nextToken();
                            newMd5Weight.pos.y = Float.parseFloat( currentToken );
        
                            currentToken = tokens.nextToken();
                            newMd5Weight.pos.z = Float.parseFloat( currentToken );
        
                            md5Weights[i] = newMd5Weight;
                        }
                        
                        
                        

                        // Ends token reading for this line, so the next outer read should find the
                        // mesh block's closing brace.
                        tokens = new StringTokenizer( "" );

                        float [] vertices;
                        float [] texCoords;
                        short [] indices;
                        
                        Mesh newMesh = new Mesh();
        
                        // Buffer sizes follow the counts: 4 verts and 2 tris give 12 position
                        // floats, 8 texture floats and 6 indices.
                        vertices = new float [numVerts * 3];
                        texCoords = new float [numVerts * 2];
                        indices = new short [numTris * 3];
        
                        for( int i = 0; i < numVerts; i++ )
                        {
                            vertices[i*3]=0.0f;
                            vertices[(i*3)+1]=0.0f;
                            vertices[(i*3)+2]=0.0f;
        
                            // The position is the sum over the vertex's weights of (joint position
                            // + rotated offset) times bias, so two weights of 0.5 land halfway
                            // between their two points; with countWeight 0 the vertex stays at the
                            // origin.
                            for( int j = 0; j < md5Verts[i].countWeight; j++)
                            {
                                int weightIndex = md5Verts[i].startWeight + j;
        
                                // The matrix holds only this joint's own orientation, with no
                                // parent chain, so the offset is rotated by this joint alone
                                // before its position is added.
                                Vec3 vw = mSkeleton.getNonRecursiveMatrixOfJoint( md5Weights[weightIndex].jointIndex ).multiply( md5Weights[weightIndex].pos );                                

                                // y and z are swapped
                                vertices[i*3] += (( mSkeleton.getJointNonRecursivePos(md5Weights[weightIndex].jointIndex).x + vw.x) * md5Weights[weightIndex].weight);
                                // Example: bias 1, joint position (1, 2, 3) and rotated offset (0,
                                // 0, 1) give x = 1, this slot 3 + 1 = 4 and the next slot 2 + 0 =
                                // 2, so the stored vertex is (1, 4, 2).
                                vertices[(i*3)+1] += (( mSkeleton.getJointNonRecursivePos(md5Weights[weightIndex].jointIndex).z + vw.z) * md5Weights[weightIndex].weight);
                                vertices[(i*3)+2] += (( mSkeleton.getJointNonRecursivePos(md5Weights[weightIndex].jointIndex).y + vw.y) * md5Weights[weightIndex].weight);
                            }
        
                            //texture koordinaten
                            texCoords[i*2]= md5Verts[i].s;
                            // Texture coordinates are copied unchanged from the vert line.
                            texCoords[(i*2)+1]= md5Verts[i].t;
                        }
        
                        //triangle fuellen
                        for( int i = 0; i < numTris; i++)
                        {
                            for( int j = 0; j < 3; j++)
                            {
                                // Triangle indices are copied in file order, so the winding set
                                // below must match the file's vertex order.
                                indices[(i*3)+j]=md5Tris[i].vertIndex[j];
                            }
                        }
        
                        // Winding must be set before init, which builds the mesh from these
                        // arrays.
                        newMesh.setCCW_VertexWinding( mCCW_VertexWinding );
                        newMesh.init( vertices, texCoords, indices );
        
                        // Stored at the slot matching its texture, so both arrays stay aligned by
                        // index.
                        mMeshes[meshesLoaded]=newMesh;
                        meshesLoaded++;
        
                        break;
                    }
                    default:
        
                        break;
                    }
        
                    // After a joints or mesh block, this is the last token parsed inside it, so it
                    // cannot be mistaken for a header keyword.
                    lastToken = currentToken;
                }

                line = levelStream.readLine();

            }


        }
        catch (IOException e )
        {
            // Logs the failure, returns false and leaves the meshes parsed so far in place.
            Log.e( "load_md5Mesh", "fileError" );
            Utils.log( "mesh", "failed" );
            return false;
        }
        finally
        {
            // Errors while closing are ignored so they cannot replace the result or the exception
            // from the body.
            try { levelStream.close(); } catch ( IOException e ) { }
        }

        Utils.log( "mesh", "loaded" );

        return true;
    }

    @Override
    public void draw( GL10 gl )
    {
        // Push and pop bracket the transformation so it does not leak into whatever is drawn after
        // this mesh.
        if( mTransformation != null)
        {
            gl.glPushMatrix();
            mTransformation.apply( gl );
        }
        // Null until a numMeshes line has been read, so drawing before load does nothing.
        if( mMeshes != null )
        {
            // Every slot is drawn, so the file needs as many mesh blocks as numMeshes declares.
            for ( int i = 0; i < mMeshes.length; i++ ) 
            {
                mMeshes[i].draw( gl );
            }
        }
        if( mTransformation != null)
        {
            gl.glPopMatrix();
        }
    }

    /**
     * Parser states for load: outside any block, inside joints, and inside a mesh block.
     */
    private final static int NODATABLOCK = 0;
    private final static int JOINTSBLOCK = 1;
    private final static int MESHBLOCK   = 2;

    /**
     * @param bCCW the CCW_VertexWinding to set
     */
    public void setCCW_VertexWinding ( boolean bCCW )
    {
        // Takes effect only for meshes built by a later load.
        mCCW_VertexWinding = bCCW;
    }

    @Override
    public void recover( GL10 gl ) {
    }
}
