/*
 * Renders a password prompt entirely from an AuthState snapshot: the caller owns every value and
 * updates it through the callbacks, so the dialog keeps no state of its own and shows nothing
 * while visible is false.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.*

data class AuthState(
    val visible: Boolean = false,
    val title: String = "",
    val users: List<UserEntity> = emptyList(),
    val selectedUser: UserEntity? = null,
    val password: String = "",
    val error: String? = null
)

// Asks a permitted user for the password before an action goes on.
@Composable
fun AuthorizationDialog(
    state: AuthState,
    onUserSelected: (UserEntity) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    if (!state.visible) return
    // Users without a userName are listed and matched by userId.
    fun UserEntity.label() = userName ?: userId
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(state.title) },
        text = {
            Column(Modifier, Arrangement.spacedBy(8.dp)) {
                // The dropdown still shows, empty, beneath this message.
                if (state.users.isEmpty()) Text("Tidak ada user yang berhak", color = MaterialTheme.colorScheme.error)
                // The dropdown works on labels, so a choice maps back to the first user with that
                // label; two users sharing a label both resolve to the first.
                CommonDropdown("User", state.selectedUser?.label() ?: "", state.users.map { it.label() }, { name ->
                    state.users.firstOrNull { it.label() == name }?.let(onUserSelected)
                })
                CommonInputField(state.password, onPasswordChange, "Password", isPassword = true, onEnter = onConfirm)
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { CommonButton("OK", onConfirm) },
        dismissButton = { CommonButton("Batal", onDismiss, variant = ButtonVariant.Outline) }
    )
}
