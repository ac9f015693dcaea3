package permissions.response

/**
 * The states a runtime permission can be in.
 */
enum class PermissionStatus {
  /**
   * PermissionsResponse equality compares this status, so each constant gives a distinct response.
   */
  GRANTED,
  DENIED,
  UNDETERMINED
}
