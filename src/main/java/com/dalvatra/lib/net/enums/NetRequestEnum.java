/*
 * The HTTP methods an HttpInterface can declare: only GET and POST.
 */
package com.dalvatra.lib.net.enums;

public enum NetRequestEnum {
    GET, POST
}
