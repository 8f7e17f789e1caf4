package device

/** A screen that names itself in logs and crash breadcrumbs. */
interface TagOwner {
    val tagName: String
}
