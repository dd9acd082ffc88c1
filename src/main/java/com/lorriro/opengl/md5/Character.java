/*
 * Builds a character from one MD5 mesh read from a fixed raw resource. It keeps that mesh's
 * skeleton and draws by drawing each mesh in order, so load must run before draw, which walks the
 * array load creates.
 */
package com.lorriro.opengl.md5;

import com.lorriro.opengl.Drawable;
import com.lorriro.opengl.R;
import com.lorriro.opengl.Updateable;

import javax.microedition.khronos.opengles.GL10;

public class Character implements Drawable, Updateable
{
    private MD5Mesh [] mMeshes;
    private Skeleton mSkeleton;
    private MD5Anim [] mAnimations;

    public boolean load ( String pFilename )
    {
        mMeshes = new MD5Mesh[1];

        MD5Mesh baseCharacter= new MD5Mesh();
        baseCharacter.load( R.raw.testmesh );
        mMeshes[0] = baseCharacter;
        // The skeleton is shared with the mesh, not copied.
        mSkeleton = baseCharacter.getSkeleton();

        return true;
    }

    @Override
    public void draw( GL10 gl )
    {
        for ( int i = 0; i < mMeshes.length; i ++ )
        {
            mMeshes[i].draw( gl );
        }
    }

    @Override
    public void update( float dt )
    {
    }

    @Override
    public void recover( GL10 gl ) {
    }
}
