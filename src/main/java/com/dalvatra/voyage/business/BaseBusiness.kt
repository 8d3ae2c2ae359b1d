/*
 * Empty abstract base that business objects such as GameRoleBusiness extend.
 */
package com.dalvatra.voyage.business

abstract class BaseBusiness
