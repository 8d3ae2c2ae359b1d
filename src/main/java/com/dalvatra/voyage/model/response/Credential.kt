/*
 * Credential is an IModel with no properties or methods of its own.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

class Credential: IModel{
}
