/*
 * A two-valued flag that tells whether role data is being created or updated.
 */
package com.dalvatra.voyage.enums

enum class UploadRoleType
{

    CREATE,
    UPDATE
}
