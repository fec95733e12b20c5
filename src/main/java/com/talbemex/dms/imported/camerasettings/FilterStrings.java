/*
 * Tests one target string against patterns by exact match, substring or prefix. A null pattern, or
 * one beginning with "//", is treated as a comment and never matches.
 */
package com.talbemex.dms.imported.camerasettings;

public class FilterStrings {
    protected String  mTarget = "";
   
    FilterStrings(String target){
        this.mTarget = target;
    }
      
    boolean exactMatch(String pattern){
        if(pattern != null && !isComment(pattern)){
            // compareTo returning 0 means the two strings are equal character for character, so
            // this is a case-sensitive equality check.
            if(mTarget.compareTo(pattern) == 0){
                return true;
            }else{
                return false;
            }  
        }else{
            return false;
        } 
    }

    boolean contains(String pattern){
        return pattern != null && !isComment(pattern) ? mTarget.contains(pattern) : false;
    }

    boolean startsWith(String pattern){
        return pattern != null && !isComment(pattern) ? mTarget.startsWith(pattern) : false;
    }

    private boolean isComment(String text){
        return text == null ? false : text.startsWith("//");
    }

}
