/*
 * Pairs each MIME type string with a single-bit integer flag and converts back from either form,
 * with NONE_TYPE as the result for anything that is not recognised.
 */
package com.dalvatra.voyage.enums

enum class BoomMime(val type: Int,val content: String)
{
    /**
     * File Type
     */
    JPG(0x01,"image/jpeg"),
    PNG(0x02,"image/png"),
    GIF(0x04,"image/gif"),
    WEBP(0x08,"image/webp"),
    IMAGE_TOTAL(0x10,"image/*"),

    /**
     * Text
     */
    TXT(0x20,"text/plain"),

    /**
     * None Type.
     */
    NONE_TYPE(0x100,"application/octet-stream");


    companion object
    {

        fun translateByString(string: String):BoomMime
        {
            // Starts as NONE_TYPE and stays that way when no branch matches; for example,
            // "image/bmp" returns NONE_TYPE.
            var mime = NONE_TYPE

            when(string)
            {
                // mime still holds NONE_TYPE here, so this branch compares against
                // "application/octet-stream".
                mime.content ->
                {
                    mime = NONE_TYPE
                }
                JPG.content ->
                {
                    mime = JPG
                }
                PNG.content ->
                {
                    mime = PNG
                }
                GIF.content ->
                {
                    mime = GIF
                }
                WEBP.content ->
                {
                    mime = WEBP
                }
                TXT.content ->
                {
                    mime = TXT
                }
            }

            return mime
        }

        // Matching is by exact value only, so 0x04 gives GIF, but a combined mask such as 0x03
        // (JPG or PNG) falls through to NONE_TYPE.
        fun translateByType(type:Int):BoomMime
        {
            var mime = NONE_TYPE

            when(type)
            {
                mime.type ->
                {
                    mime = NONE_TYPE
                }
                JPG.type ->
                {
                    mime = JPG
                }
                PNG.type ->
                {
                    mime = PNG
                }
                GIF.type ->
                {
                    mime = GIF
                }
                WEBP.type ->
                {
                    mime = WEBP
                }
                TXT.type ->
                {
                    mime = TXT
                }
            }

            return mime

        }
    }


}
