package event

/**
 * Posted on greenrobot's EventBus by the cloud backup: a record's backup started ([id] alone),
 * ended ([id], [success]), or a deletion failed ([progress] -1 with [message]).
 */
data class ProgressEvent(val id: Long, val success: Boolean?, val progress: Float, val message: String?) {
    constructor(id: Long) : this(id, null, 0f, null)
    constructor(id: Long, success: Boolean) : this(id, success, 0f, null)
    constructor(progress: Float, message: String) : this(-1L, null, progress, message)
}
