/*
 * Holds a fixed-size list of joints, each with a name, a parent link, a position and an
 * orientation. Joints are added in file order and fetched by index; the lookups return a joint's
 * own position and orientation without combining them with its parents.
 */
package com.lorriro.opengl.md5;

import com.lorriro.opengl.GL_Transformation;
import com.lorriro.opengl.Quaternion;
import com.lorriro.opengl.Vec3;

public class Skeleton
{
    class Joint
    {
        String mName = "";
        Joint mParent = null;
        Vec3 mPos;
        Quaternion mOrientation;
    }
    
    private int mJointsCount = 0;
    private int mNumJoints;
    
    private Joint[] mJoints;
    
    public Skeleton( int pNumJoints)
    {
        mNumJoints = pNumJoints;
        mJoints = new Joint[mNumJoints];
    }
    
    /**
     * @param pParent -1 or index
     */
    public void addJoint( String pName, int pParent, Vec3 pPos, Quaternion pOrientation )
    {
        // The parent must already be added, because the index is resolved now: an index not yet
        // filled gives a null parent, and adding more than pNumJoints joints overruns the array.
        Joint newJoint = new Joint();
        newJoint.mName = pName;
        
        if( pParent == -1 )
        {
            newJoint.mParent = null;
        }
        else
        {
            newJoint.mParent = mJoints[pParent];
        }
        
        newJoint.mPos = pPos;
        newJoint.mOrientation = pOrientation;
        
        mJoints[mJointsCount] = newJoint;
        mJointsCount++;
    }

    public void animate( MD5Anim anim, float time )
    {
    }

    public GL_Transformation getNonRecursiveMatrixOfJoint( int pJointIndex )
    {
        return mJoints[pJointIndex].mOrientation.getMatrix();
    }

    public Vec3 getJointNonRecursivePos( int pJointIndex )
    {
        // Returns the stored vector itself, so changes a caller makes to it change the joint.
        return mJoints[pJointIndex].mPos;
    }


}
