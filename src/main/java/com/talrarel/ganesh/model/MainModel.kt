/*
 * Groups one PostType with an ArrayList of Post; both properties are reassignable.
 */
package com.talrarel.ganesh.model

data class MainModel(var postType: PostType, var postList: ArrayList<Post>)
