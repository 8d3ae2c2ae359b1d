/*
 * Extension functions that deliver a code, a message and an optional model to an ICallback,
 * adapting the model to the generic argument the callback's class declares. The BusinessCode
 * overloads unpack code and message and forward to the Int overload. That overload resolves the
 * callback's type argument with ClassUtil. IJsonCallback instances receive a Gson-serialized
 * Response. For other callbacks it unwraps an IResult, wraps the model in a new Response, or
 * passes it unchanged. Each path ends in a single onCallback call through an unchecked cast.
 */
package com.dalvatra.voyage.extend

import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.model.IResult
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.ClassUtil
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.model.response.Response

import java.lang.reflect.ParameterizedType

private const val CALLBACK_TAG = "ICallback"

/**
 * 便捷的回调调度函数
 * @param callback 监听接口 不可为空 ,必须指定泛型
 * @param businessCode 返回码,公共返回码,支持自定义业务返回码,必须实现[BusinessCode]
 * @param model 返回数据模型,不需要数据的,可以不赋值
 */
fun <T> ICallback<T>.dispatchCallback(
    businessCode: BusinessCode,
    model: Any? = null
) = dispatchCallback(businessCode.code, businessCode.message(), model)

/**
 * 与[dispatchCallback]相同,使用[BusinessCode]的code和message回调
 */
fun <T> ICallback<T>.dispatchBusinessCallback(
    businessCode: BusinessCode,
    model: Any? = null
) = dispatchCallback(businessCode.code, businessCode.message(), model)

/**
 * 便捷的回调调度函数
 * @param callback 监听接口 不可为空 ,必须指定泛型
 * @param code 自定义code,不可与公共code冲突
 * @param message  message
 * @param model 返回数据模型
 */
/**
 * dispatchBusinessCallback for a callback that may be absent.
 */
fun <T> ICallback<T>?.dispatchCallbackWithCode(
    businessCode: BusinessCode,
    model: Any? = null
) {
    // A null receiver drops the dispatch without logging anything.
    this?.dispatchBusinessCallback(businessCode, model)
}

fun <T> ICallback<T>.dispatchCallback(
    code: Int,
    message: String,
    model: Any? = null
) {
    val parameterizedType =
        ClassUtil.findActualArgumentsType(this.javaClass, ICallback::class.java)

    // When the type argument cannot be resolved, the model is delivered unchanged, with no
    // wrapping or unwrapping, and the IJsonCallback check below is never reached.
    if (parameterizedType == null) {
        // 无法获取泛型字节码
        ILogger.getLogger(CALLBACK_TAG).warn("can't find listener ParameterizedType")
        invokeCallback(model, code, message)
        return
    }
    // 获取泛型字节码
    val listenerType = parameterizedType[0]

    ILogger.getLogger(CALLBACK_TAG)
        .debug("call back intelligence。type: $listenerType | model type: ${model?.javaClass?.simpleName}")

    // JSON callbacks ignore the declared type and always receive a serialized Response.
    if (this is IJsonCallback) {
        ILogger.getLogger(CALLBACK_TAG).debug("json type")
        invokeJsonCallback(model, code, message)
        return
    }

    // A null model, or one whose class equals the declared type, skips all adaptation and reaches
    // the direct call at the end.
    if (model != null && listenerType != model.javaClass) {
        val isIResultModel = model is IResult<*>
        //  类型不匹配

        //  检查为IResult实现类类型
        if (isIResultModel) {
            // Unwrap case: the callback is declared for Foo and the model is an IResult holding a
            // Foo, so only the inner result is delivered.
            if ((model as IResult<*>).result?.javaClass == listenerType) {
                ILogger.getLogger(CALLBACK_TAG).debug("model is IResult<T> type")
                invokeCallback(model.result, code, message)
                return
            }
        }
        // Wrap cases follow. They apply only when the declared type is itself generic and its raw
        // class implements IResult.
        if (listenerType is ParameterizedType) {
            val rawType = listenerType.rawType
            //  检查接口声明类型中第一个泛型类型为model类型
            if (IResult::class.java.isAssignableFrom(rawType as Class<*>)) {
                // The model is a bare Foo and the callback wants an IResult of Foo, so a new
                // Response carrying the same code and message is built around it.
                if (model.javaClass == listenerType.actualTypeArguments[0]) {
                    ILogger.getLogger(CALLBACK_TAG).debug("T is IResult<model> type")
                    invokeCallback(createResponse(model, code, message), code, message)
                    return
                } else {
                    if (isIResultModel) {
                        // The model already is an IResult whose result matches the declared
                        // argument, so it is passed as is rather than wrapped a second time.
                        if ((model as IResult<*>).result != null && model.result!!.javaClass == listenerType.actualTypeArguments[0]) {
                            ILogger.getLogger(CALLBACK_TAG).debug("same IResult<> type")
                            // 原生的IResult保持不变,直接回调
                            invokeCallback(model, code, message)
                            return
                        }
                        // 模型实例为空,结果数据为null,
                        if (model.result == null) {
                            // A null result cannot be type-checked, so the IResult is treated as
                            // matching.
                            ILogger.getLogger(CALLBACK_TAG).debug(
                                "model is IResult<null>," +
                                        " consider same IResult<> type"
                            )
                            // 原生的IResult保持不变,直接回调
                            invokeCallback(model, code, message)
                            return
                        }
                    }
                }
            }
        }
        // Any mismatch not handled above is still delivered. The unchecked cast defers any
        // ClassCastException to the point where the callback uses the value.
        ILogger.getLogger(CALLBACK_TAG).warn("type mismatch")
        invokeCallback(model, code, message)
        return
    }
    ILogger.getLogger(CALLBACK_TAG).debug("null or same type")
    // 类型匹配,直接回调
    invokeCallback(model, code, message)
}

private fun <T> ICallback<T>.invokeCallback(
    model: Any?,
    code: Int,
    msg: String
) {
    // Because of erasure this cast is not checked at runtime, so it never throws here.
    onCallback(code, msg, model as T)
}

private fun IJsonCallback.invokeJsonCallback(model: Any?, code: Int, msg: String) {
    // json类型,包装回调
    val response: Response<*> = wrapResponse(model, code, msg)
    this.onCallback(code, msg, GsonUtils.toJson(response))
}

private fun wrapResponse(
    model: Any?,
    code: Int,
    msg: String
): Response<Any> {
    return if (model is Response<*>) {
        model as Response<Any>
    } else {
        Response<Any>().apply {
            this.code = code
            this.message = msg
            result = model
        }
    }
}

/**
 * Unlike wrapResponse, this always wraps, even when the model is already a Response.
 */
private fun createResponse(
    model: Any?, code: Int, msg: String
): Response<Any> {
    return Response<Any>().apply {
        this.code = code
        this.message = msg
        result = model
    }
}
