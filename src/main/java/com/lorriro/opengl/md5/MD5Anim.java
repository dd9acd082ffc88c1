/*
 * Animation type that Skeleton.animate takes; load returns true for any resource.
 */
package com.lorriro.opengl.md5;

public class MD5Anim
{
    public boolean load ( int pRessource )
    {
        return true;
    }

}
