/*
 * Holds compile-time constants shared across the SDK, grouped in nested objects: HTTP header
 * names, keys for stored values, keys for prompt data and mode flags. It also holds request
 * defaults such as the timeout, charset, signing algorithm name, API path pieces and page size.
 */
package com.dalvatra.voyage

object VoyageConstants {

    const val TAG = "VOYAGE"

    const val LOG_FILE_NAME = "voyage-log"

    object LoginMode {
        const val MODE_ACTIVE = 2
    }

    object DisplayMode {
        const val MODE_SILENT = 0
        const val MODE_NOTIFY = 1
    }


    object RequestHeaders {
        const val APP_ID_HEADER = "voyage-app-id"
        const val USER_AGENT_HEADER = "voyage-client-ua"
        const val UUID_HEADER = "voyage-client-uuid"
        const val TOKEN_HEADER = "voyage-client-token"
        const val MODEL_HEADER = "voyage-client-model"
        const val SOURCE_HEADER = "voyage-client-source"
        const val PTYPE_HEADER = "voyage-client-ptype"

        const val NONCE_HEADER = "voyage-nonce"
        const val TIMESTAMP_HEADER = "voyage-timestamp"
        const val SIGNATURE_HEADER = "voyage-signature"
        const val SIGNATURE_METHOD_HEADER = "voyage-signature-method"
        const val VERSION_HEADER = "voyage-version"
    }


    object StorageKeys {

        const val SYSTEM_CONFIG_RES_KEY = "systemConfigRes"

        /**
         * The stored key string is "universalConfig" rather than one matching the constant's name,
         * so data is read and written under that string.
         */
        const val BOOM_LOGIN_RES_KEY = "universalConfig"

        const val IS_REGISTER_KEY = "isRegister"

        const val OPEN_ID_KEY = "openId"
        const val TOKEN_KEY = "token"

        /**
         * The *_NAME constants hold values separate from the similarly named keys; for example,
         * BOOM_LOGIN_RES_NAME is "BoomLoginRes" while BOOM_LOGIN_RES_KEY is "universalConfig".
         */
        const val BOOM_LOGIN_RES_NAME = "BoomLoginRes"

        const val BOOM_USER_INFO_NAME = "BoomUserInfo"

        const val DATA_COLLECTION_LIST_KEY = "dataCollectionList"

        const val AAID_KEY = "aaid"

        const val AAID_MD5_KEY = "aaidMD5"

        const val UUID_KEY = "uuid"

        const val ANDROID_ID_KEY = "androidId"

        const val UNIQUE_ID_KEY = "uniqueId"

        const val LOGIN_TYPE_KEY ="loginType"

        const val EXTERNAL_DOCUMENT_KEY ="external-document-key"

        const val ACTIVITY_KEY ="activity-key"

        const val ACTIVITY_LIFECYCLE_KEY="activity-lifecycle-key"

    }


    object PromptKeys {

        const val PROMPT_CODE_KEY = "promptCode"

        const val MESSAGE_TYPE_KEY = "messageType"

        const val MESSAGE_TITLE_KEY = "messageTitle"

        const val MESSAGE_CONTENT_KEY = "messageContent"

        const val POSITIVE_BUTTON_KEY = "positiveButtonName"

        const val NEGATIVE_BUTTON_KEY = "negativeButtonName"

        const val JUMP_URL_KEY = "jumpUrl"

        const val BOOM_WEB_URL_KEY = "boom_web_url"

    }

    object DefaultFlag {
        const val DEFAULT_VALUE = 0
    }

    const val CHARSET_NAME = "utf-8"

    /**
     * The value is in milliseconds, so 20000L is 20 seconds.
     */
    const val TIMEOUT_MILLIS = 20000L

    /**
     * Only the algorithm's name as a string; no signing happens here.
     */
    const val SIGN_ALGORITHM = "HMAC-SHA1"

    const val API_VERSION = 1

    /**
     * Both path pieces end in a slash, so plain concatenation joins them: API_PATH_PREFIX +
     * APP_PATH gives "voyage/app/".
     */
    const val API_PATH_PREFIX = "voyage/"

    const val APP_PATH = "app/"

    const val PAGE_SIZE = 20
}
