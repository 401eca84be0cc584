package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.ButtonVariant
import snr.keikopos.global.CommonButton
import snr.keikopos.global.CommonDropdown
import snr.keikopos.global.CommonInputField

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
    fun UserEntity.label() = userName ?: userId
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(state.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.users.isEmpty()) Text("Tidak ada user yang berhak", color = MaterialTheme.colorScheme.error)
                CommonDropdown(
                    label = "User",
                    value = state.selectedUser?.label() ?: "",
                    options = state.users.map { it.label() },
                    onValueChange = { name -> state.users.firstOrNull { it.label() == name }?.let(onUserSelected) }
                )
                CommonInputField(value = state.password, onValueChange = onPasswordChange, label = "Password", isPassword = true, onEnter = onConfirm)
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { CommonButton(text = "OK", onClick = onConfirm) },
        dismissButton = { CommonButton(text = "Batal", onClick = onDismiss, variant = ButtonVariant.Outline) }
    )
}
