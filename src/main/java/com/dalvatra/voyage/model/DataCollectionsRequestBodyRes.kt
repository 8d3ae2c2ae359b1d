/*
 * Batches event records into one body; data is null until assigned.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.api.model.IModel

class DataCollectionsRequestBodyRes : IModel {
    var data: List<DataCollectionRequestRes>? = null
}
