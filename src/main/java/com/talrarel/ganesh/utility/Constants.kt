/*
 * Compile-time constants in a companion object, read as Constants.NAME without creating an
 * instance. Most are string keys and collection names; GRID_SIZE and MAX_IMAGES_UPLOAD are the
 * only Int values.
 */
package com.talrarel.ganesh.utility

class Constants {
    companion object {
        const val DB_COLL_LOCATION = "locations"
        const val DB_COLL_PLACES = "places"
        const val DB_COLL_POST_CAT1 = "postCat1"
        const val DB_COLL_POST_CAT2 = "postCat2"

        const val DB_KEY = "DB_KEY"
        const val LOCATION_ID = "LOCATION_ID"
        const val LONGITUDE = "LONGITUDE"
        const val LATITUDE = "LATITUDE"
        const val TITLE = "TITLE"
        const val LOCATION = "LOCATION"

        const val TOPIC_NEWS = "topic_news"
        const val PHOTOS = "PHOTOS"
        const val POST_TYPE = "POST_TYPE"
        const val POSTS = "POSTS"
        const val POSITION = "POSITION"
        const val GRID_SIZE = 2

        const val PHOTO_PATH = "PHOTO_PATH"
        const val MAX_IMAGES_UPLOAD = 5

    }
}
