/*
 * Puts every user whose level has the "Setting" permission into the auth dialog state. It
 * preselects the first of them, clears the password and error fields, then opens the dialog.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.UserRepository

suspend fun SettingScreen.loadAuthUsers(
    userRepository: UserRepository,
    hakAksesRepository: HakAksesRepository,
    authUsers: MutableState<List<UserEntity>>,
    selectedAuthUser: MutableState<UserEntity?>,
    authPasswordInput: MutableState<String>,
    authErrorMessage: MutableState<String?>,
    showAuthDialog: MutableState<Boolean>
) {
    val allUsers = userRepository.getAllUsers()
    // Levels that are allowed to open the settings
    val authorizedLevels = hakAksesRepository.getAllHakAkses()
        .filter { hak -> hak.hasPermission("Setting") }
        .map { hak -> hak.level }

    // Each kept user is copied with a null level turned into an empty string and isSync set to 0.
    // If no user qualifies, the list is empty.
    authUsers.value = allUsers
        .filter { user -> authorizedLevels.contains(user.level ?: "") }
        .map { user ->
            UserEntity(
                id = user.id,
                userId = user.userId,
                userName = user.userName,
                password = user.password,
                level = user.level ?: "",
                rowVersion = user.rowVersion,
                isDeleted = user.isDeleted,
                isSync = 0
            )
        }

    // With an empty list nothing is selected, but the dialog is still shown below.
    selectedAuthUser.value = authUsers.value.firstOrNull()
    authPasswordInput.value = ""
    authErrorMessage.value = null
    showAuthDialog.value = true
}
