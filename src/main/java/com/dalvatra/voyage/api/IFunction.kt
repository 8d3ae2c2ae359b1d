package com.dalvatra.voyage.api

/**
 * SDK功能接口，后续新功能请继承此接口编写对应接口
 */
interface IFunction
