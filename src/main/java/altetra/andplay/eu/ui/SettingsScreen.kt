package altetra.andplay.eu.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import altetra.andplay.eu.ftp.FtpSettings
import altetra.andplay.eu.health.HealthService
import altetra.andplay.eu.weather.WeatherSettings

/**
 * Settings: permissions, weather alerts, the Health Connect toggle, the FTP upload destination and
 * the entry to offline maps. Each change is saved as it is made, except FTP, which has its own
 * Save button.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var page by remember { mutableStateOf<Page?>(null) }

    when (page) {
        Page.OFFLINE -> {
            OfflineRegionsScreen(onClose = { page = null })
            return
        }
        null -> Unit
    }

    BackHandler(onBack = onBack)

    var weather by remember { mutableStateOf(WeatherSettings.load(context)) }
    fun saveWeather(s: WeatherSettings) {
        weather = s
        WeatherSettings.save(context, s)
    }
    val healthAvailable = remember { HealthService(context).isAvailable() }
    var healthEnabled by remember { mutableStateOf(HealthService.isEnabled(context)) }

    // The stored password is never shown; a blank field keeps it.
    val ftp = remember { FtpSettings.load(context) }
    var host by remember { mutableStateOf(ftp.host) }
    var port by remember { mutableStateOf(ftp.port.toString()) }
    var username by remember { mutableStateOf(ftp.username) }
    var folder by remember { mutableStateOf(ftp.remoteFolder) }
    var password by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("\u2039 Back") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            PermissionsSection()

            SectionHeader("Weather alerts")
            SwitchRow("Weather Alerts", weather.enabled) { saveWeather(weather.copy(enabled = it)) }
            StepperRow("Forecast window", "${weather.forecastWindowHours} h", WeatherSteppers.WINDOW, weather.forecastWindowHours) {
                saveWeather(weather.withForecastWindow(it))
            }
            StepperRow("Check every", "${weather.checkIntervalMinutes} min", WeatherSteppers.INTERVAL, weather.checkIntervalMinutes) {
                saveWeather(weather.copy(checkIntervalMinutes = it))
            }
            StepperRow(
                "Alert horizon",
                "${weather.alertHorizonHours} h",
                WeatherSteppers.horizon(weather.forecastWindowHours),
                weather.alertHorizonHours,
            ) { saveWeather(weather.copy(alertHorizonHours = it)) }
            StepperRow("Rain chance", "${weather.precipitationThreshold}%", WeatherSteppers.RAIN, weather.precipitationThreshold) {
                saveWeather(weather.copy(precipitationThreshold = it))
            }
            StepperRow("Wind", "${weather.windThresholdKmh} km/h", WeatherSteppers.WIND, weather.windThresholdKmh) {
                saveWeather(weather.copy(windThresholdKmh = it))
            }
            SectionFooter(
                "While recording, the forecast is checked at this interval. You're alerted to a " +
                    "thunderstorm, or rain or wind at or above these levels, within the horizon."
            )

            if (healthAvailable) {
                SectionHeader("Health Connect")
                SwitchRow("Save activities to Health Connect", healthEnabled) {
                    healthEnabled = it
                    HealthService.setEnabled(context, it)
                }
                SectionFooter("Each finished activity is saved to Health Connect as an exercise with its distance.")
            }

            SectionHeader("FTP upload")
            FtpField("Host", host) { host = it }
            FtpField("Port", port, KeyboardOptions(keyboardType = KeyboardType.Number)) { port = it }
            FtpField("Username", username) { username = it }
            FtpField("Folder", folder) { folder = it }
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                placeholder = { Text("Leave blank to keep the saved one") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            )
            Button(
                onClick = {
                    FtpSettings.save(
                        context,
                        FtpSettings(host, port.toIntOrNull() ?: FtpSettings.DEFAULT_PORT, username, folder, password),
                        savePassword = password.isNotEmpty(),
                    )
                    password = ""
                    Toast.makeText(context, "FTP settings saved.", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            ) { Text("Save FTP settings") }
            SectionFooter("Exported bundles can be uploaded here. The password is kept encrypted on this device.")

            SectionHeader("Offline maps")
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { page = Page.OFFLINE }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text("Offline regions", Modifier.weight(1f))
                Text("\u203A", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            SectionFooter("Download map tiles for an area so the map still shows with no signal.")
        }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun StepperRow(title: String, label: String, stepper: Stepper, value: Int, onChange: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        TextButton(onClick = { onChange(stepper.step(value, up = false)) }, enabled = value > stepper.min) { Text("\u2212") }
        Text(label)
        TextButton(onClick = { onChange(stepper.step(value, up = true)) }, enabled = value < stepper.max) { Text("+") }
    }
}

@Composable
private fun FtpField(
    label: String,
    value: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
}
