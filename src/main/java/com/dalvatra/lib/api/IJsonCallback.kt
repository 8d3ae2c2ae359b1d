package com.dalvatra.lib.api

/**
 * 返回json格式的回调
 */
fun interface IJsonCallback : ICallback<String>
