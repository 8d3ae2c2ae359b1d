/*
 * Declares an abstract JobIntentService base that adds no members.
 */
package app.norredex.service

import androidx.core.app.JobIntentService

abstract class LogUploadService : JobIntentService()
