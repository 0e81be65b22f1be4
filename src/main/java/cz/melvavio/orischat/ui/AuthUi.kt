/*
 * Shows a single card that switches between a login form and a registration form. Login holds no
 * network logic: it passes the typed credentials and the stored server URL to onLogin, and the
 * caller supplies the busy and error values shown under the fields. Registration runs inside this
 * composable: it calls RoomAccessClient.register in a coroutine and tracks its own busy, error and
 * success message. After a successful registration, a button returns to the login form with the
 * username already filled in.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.AppPreferences
import cz.melvavio.orischat.data.RoomAccessClient
import kotlinx.coroutines.launch

@Composable
fun AuthScreen(
    busy: Boolean,
    error: String,
    onClearError: () -> Unit,
    onLogin: (username: String, password: String, baseUrl: String) -> Unit
) {
    val context = LocalContext.current
    // Keyed on context so the client is rebuilt only when the context changes; it is given the
    // application context, not the activity.
    val client = remember(context) { RoomAccessClient(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Form inputs use rememberSaveable, so they survive recreation such as rotation, while the
    // three registration status values below use plain remember.
    var registerMode by rememberSaveable { mutableStateOf(false) }
    var loginUsername by rememberSaveable { mutableStateOf("") }
    var loginPassword by rememberSaveable { mutableStateOf("") }

    var registerUsername by rememberSaveable { mutableStateOf("") }
    var registerEmail by rememberSaveable { mutableStateOf("") }
    var registerBirthDate by rememberSaveable { mutableStateOf("") }
    var registerPassword by rememberSaveable { mutableStateOf("") }
    var registerPasswordConfirm by rememberSaveable { mutableStateOf("") }
    var registerGender by rememberSaveable { mutableStateOf("") }
    var registerTerms by rememberSaveable { mutableStateOf(false) }
    // These reset to false and empty whenever the composable is recreated, so after recreation no
    // spinner, error or success message is shown.
    var registerBusy by remember { mutableStateOf(false) }
    var registerError by remember { mutableStateOf("") }
    var registerMessage by remember { mutableStateOf("") }

    // Does no checks of its own; both the Přihlásit button and the password field's Done action
    // check busy and non-blank fields before calling it.
    fun login() {
        // The base URL is the server setting, so callers of onLogin always get it and never one
        // from user input.
        onLogin(loginUsername, loginPassword, AppPreferences(context).serverUrl)
    }

    // Sets registerBusy first so the register button is disabled for the whole request, and clears
    // the old error and message so a stale result isn't shown beside the new one.
    fun register() {
        registerBusy = true
        registerError = ""
        registerMessage = ""
        scope.launch {
            // runCatching turns any exception thrown by register into a failure result, so both
            // outcomes reach the handlers below and the spinner is always stopped.
            val result = runCatching {
                client.register(
                    username = registerUsername,
                    email = registerEmail,
                    password = registerPassword,
                    passwordConfirm = registerPasswordConfirm,
                    gender = registerGender,
                    birthDate = registerBirthDate,
                    termsAccepted = registerTerms,
                )
            }
            result.onSuccess {
                registerMessage = it.message
                // The login password is cleared because the user is expected to type the new
                // account's password when returning to login.
                loginPassword = ""
            }
            // When the exception has no message, a fixed fallback text is shown instead of an
            // empty error.
            result.onFailure { registerError = it.message ?: "Registrace se nezdařila." }
            // Runs after whichever handler applied, re-enabling the button on both success and
            // failure.
            registerBusy = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OrisNavy)
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        // The card is capped at 760 dp; the inner Column scrolls vertically, so the longer
        // registration form stays reachable on small screens.
        Card(
            modifier = Modifier.fillMaxWidth().heightIn(max = 760.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(
                modifier = Modifier
                    .padding(22.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("\uD83E\uDD89 ORISchat", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Switching to login clears only the registration error and message; the
                    // caller's login error is cleared by the other chip.
                    FilterChip(
                        selected = !registerMode,
                        onClick = { registerMode = false; registerError = ""; registerMessage = "" },
                        label = { Text("Přihlášení") }
                    )
                    // Switching to registration calls onClearError so the caller's login error
                    // doesn't remain when the user comes back to login.
                    FilterChip(
                        selected = registerMode,
                        onClick = { registerMode = true; onClearError() },
                        label = { Text("Registrace") }
                    )
                }

                if (!registerMode) {
                    Text("Přihlášení do chatu", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Every edit calls onClearError, so a failed-login message disappears as soon
                    // as the user starts correcting the input.
                    OutlinedTextField(
                        value = loginUsername,
                        onValueChange = { loginUsername = it; onClearError() },
                        label = { Text("Uživatelské jméno") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    // The Done action repeats the button's enable condition, so pressing Done on
                    // the keyboard cannot start a login the button would refuse.
                    OutlinedTextField(
                        value = loginPassword,
                        onValueChange = { loginPassword = it; onClearError() },
                        label = { Text("Heslo") },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                if (!busy && loginUsername.isNotBlank() && loginPassword.isNotBlank()) login()
                            }
                        ),
                        singleLine = true
                    )
                    // The caller's error is displayed only in login mode; registration failures
                    // use registerError instead.
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                    Button(
                        onClick = { login() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && loginUsername.isNotBlank() && loginPassword.isNotBlank()
                    ) {
                        // While the caller reports busy, the label is replaced by a 20 dp spinner.
                        // The button is also disabled, so repeated taps do nothing.
                        if (busy) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        else Text("Přihlásit")
                    }
                } else {
                    Text("Nová registrace", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("Registrace je povolena od 15 let.", color = MaterialTheme.colorScheme.primary)
                    // Each registration field clears registerError when edited, so an error from
                    // the last attempt disappears once the user changes an input.
                    OutlinedTextField(
                        value = registerUsername,
                        onValueChange = { registerUsername = it; registerError = "" },
                        label = { Text("Uživatelské jméno") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = registerEmail,
                        onValueChange = { registerEmail = it; registerError = "" },
                        label = { Text("E-mail") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true
                    )
                    // The button below accepts only a value of exactly 10 characters here, so an
                    // empty or partial value keeps registration disabled.
                    BirthDatePickerField(
                        valueIso = registerBirthDate,
                        onValueChange = { registerBirthDate = it; registerError = "" }
                    )
                    Text("Pohlaví", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The gender is stored as the literal "male" or "female" and starts empty.
                        // Until a chip is chosen, the non-blank check keeps the button disabled.
                        // Picking a chip does not clear registerError.
                        FilterChip(
                            selected = registerGender == "male",
                            onClick = { registerGender = "male" },
                            label = { Text("Chlapec") }
                        )
                        FilterChip(
                            selected = registerGender == "female",
                            onClick = { registerGender = "female" },
                            label = { Text("Dívka") }
                        )
                    }
                    OutlinedTextField(
                        value = registerPassword,
                        onValueChange = { registerPassword = it; registerError = "" },
                        label = { Text("Heslo") },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = registerPasswordConfirm,
                        onValueChange = { registerPasswordConfirm = it; registerError = "" },
                        label = { Text("Heslo pro kontrolu") },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true
                    )
                    // The terms row can set registerError itself through onOpenError.
                    TermsAcceptanceRow(
                        checked = registerTerms,
                        onCheckedChange = { registerTerms = it },
                        onOpenError = { registerError = it },
                    )
                    // Because of onOpenError, the terms row can also trigger this error line, not
                    // only a failed register call.
                    if (registerError.isNotBlank()) Text(registerError, color = MaterialTheme.colorScheme.error)
                    // registerMessage is set only when register succeeds and is cleared at the
                    // start of each attempt, so this block appears only after success.
                    if (registerMessage.isNotBlank()) {
                        Text(registerMessage, color = MaterialTheme.colorScheme.primary)
                        // Copies the registration username as typed, untrimmed, into the login
                        // field and leaves registration mode. The login password is already empty
                        // from the success handler.
                        TextButton(
                            onClick = {
                                registerMode = false
                                loginUsername = registerUsername
                                registerMessage = ""
                            }
                        ) {
                            Text("Přejít k přihlášení")
                        }
                    }
                    // Required for the button to be enabled: the username is at least 3 characters
                    // after trimming, so "  ab " with length 2 is rejected. The password is at
                    // least 6 characters, untrimmed. Whether the confirmation matches the password
                    // is not compared here; both values are passed to client.register.
                    Button(
                        onClick = { register() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !registerBusy &&
                            registerUsername.trim().length >= 3 &&
                            registerEmail.isNotBlank() &&
                            registerBirthDate.length == 10 &&
                            registerGender.isNotBlank() &&
                            registerPassword.length >= 6 &&
                            registerPasswordConfirm.isNotBlank() &&
                            registerTerms
                    ) {
                        // The spinner shows while registerBusy is true and replaces the label,
                        // mirroring the login button.
                        if (registerBusy) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        else Text("Zaregistrovat se")
                    }
                }
            }
        }
    }
}
