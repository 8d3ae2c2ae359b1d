/*
 * Resolves the concrete type arguments a class supplies for a generic base class or interface,
 * even through intermediate generic types. Each walk climbs one supertype per call and passes that
 * supertype to a shared step. That step either returns the resolved arguments or stores the
 * level's type-variable bindings in a map carried up the walk.
 */
package com.dalvatra.lib.util

import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.lib.log.ILogger
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

internal object ClassUtil {

    /**
     * Returns null unless type parameterizes rawType, leaving the map ready for the next level up.
     */
    private fun findArgumentTypeInternal(
        type: Type?,
        fatherClass: Class<*>?,
        rawType: Class<*>,
        parametersMap: MutableMap<TypeVariable<out Class<out Any?>>, Type>
    ): Array<Type>? {
        if (type is ParameterizedType) {
            if (type.rawType == rawType) {
                // E.g. Base<List<T>> with T mapped to String yields [List<String>].
                return type.actualTypeArguments.map { matchType(it, parametersMap) }.toTypedArray()
            }
            // Records this level's bindings, e.g. Mid<T> seen as Mid<String> maps T to String for
            // lookups made further up, an argument that is a lower level's variable resolved through
            // that level's binding; requires fatherClass to be non-null here.
            fatherClass!!.typeParameters.forEachIndexed { index, typeVariable ->
                parametersMap[typeVariable] = matchType(type.actualTypeArguments[index], parametersMap)
            }
        } else {
            // A raw or null supertype passes no type arguments upward, so earlier bindings are
            // dropped.
            parametersMap.clear()
        }
        return null
    }

    /**
     * Climbs the superclass chain, returning null once it passes the top without meeting rawType.
     */
    private fun findClassParameterizedType(
        clazz: Class<*>?,
        rawType: Class<*>,
        parametersMap: MutableMap<TypeVariable<out Class<out Any?>>, Type> = mutableMapOf()
    ): Array<Type>? {
        if (clazz == null) {
            return null
        }
        val type =
            findArgumentTypeInternal(clazz.genericSuperclass, clazz.superclass, rawType, parametersMap)
        if (type != null) {
            return type
        }
        ILogger.getLogger(ILogger.UTIL_MODULE).warn("can't find generic super class type, up to super class")
        return findClassParameterizedType(clazz.superclass, rawType, parametersMap)
    }

    /**
     * Picks the next step toward baseClass. For an interface base, this is the superclass if it
     * implements it, else the first direct interface that is or extends it, else null.
     */
    private fun findFatherClassByBaseClass(clazz: Class<*>, baseClass: Class<*>): Class<*>? {
        if (!baseClass.isInterface) {
            return clazz.superclass
        }
        if (!clazz.isInterface && clazz.superclass != null && baseClass.isAssignableFrom(
                clazz.superclass
            )
        ) {
            return clazz.superclass
        }
        clazz.interfaces.forEach {
            if (baseClass.isAssignableFrom(it)) {
                return it
            }
        }
        return null
    }

    private fun findInterfaceParameterizedType(
        clazz: Class<*>?,
        rawType: Class<*>,
        parametersMap: MutableMap<TypeVariable<out Class<out Any?>>, Type> = mutableMapOf()
    ): Array<Type>? {
        if (clazz == null) {
            return null
        }
        val fatherClass = findFatherClassByBaseClass(clazz, rawType)
        // Finds fatherClass's generic form among clazz's declared supertypes, superclass first,
        // and gives null when fatherClass is null.
        val interfacesTypeList = findTypeByClass(fatherClass, clazz.genericSuperclass)
            ?: findTypeByClass(fatherClass, *clazz.genericInterfaces)
        val type = findArgumentTypeInternal(interfacesTypeList, fatherClass, rawType, parametersMap)
        if (type != null) {
            return type
        }
        ILogger.getLogger(ILogger.UTIL_MODULE).warn("no class in generic interfaces, up to super class")
        // Recursion ends when no further supertype leads to rawType.
        return findInterfaceParameterizedType(fatherClass, rawType, parametersMap)
    }

    private fun findTypeByClass(clazz: Class<*>?, vararg types: Type): Type? {
        if (clazz == null) {
            return null
        }
        types.forEach {
            if (it == clazz) {
                return it
            }
            if (it is ParameterizedType && it.rawType == clazz) {
                return it
            }
        }
        return null
    }

    /**
     * Unbound variables stay as they are, and wildcard, array and plain class types come back
     * unchanged, even when they contain variables.
     */
    private fun matchType(
        argumentType: Type,
        parametersMap: Map<TypeVariable<out Class<out Any?>>, Type>
    ): Type {
        when (argumentType) {
            is TypeVariable<*> -> {
                return parametersMap[argumentType] ?: argumentType
            }
            is ParameterizedType -> {
                return GsonUtils.getType(
                    argumentType.rawType, *argumentType.actualTypeArguments.map {
                        matchType(it, parametersMap)
                    }.toTypedArray()
                )
            }
            else -> return argumentType
        }
    }

    /**
     * Returns rawType's actual type arguments as seen from clazz, or null if no parameterized
     * rawType is found above it.
     */
    fun findActualArgumentsType(clazz: Class<*>, rawType: Class<*>): Array<Type>? {
        return if (rawType.isInterface) {
            findInterfaceParameterizedType(clazz, rawType)
        } else {
            findClassParameterizedType(clazz, rawType)
        }
    }

}
