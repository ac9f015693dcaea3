/*
 * Holds a permission status and whether the permission can be requested again.
 */
package permissions.response

data class PermissionsResponse(
  val status: PermissionStatus,
  val canAskAgain: Boolean
) {
  /**
   * Empty companion, so companion extension functions can target it.
   */
  companion object
}
