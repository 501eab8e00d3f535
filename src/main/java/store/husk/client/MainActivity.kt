/*
 * Runs a single-screen store client: when the screen first composes, it fetches a JSON catalog
 * from the store server, keeps only the Android entries and shows each one as a card. Tapping an
 * enabled card's button starts a coroutine. That coroutine downloads the APK into the cache
 * directory and hands it to the system package installer through a FileProvider content URI. The
 * message returned by the install step goes into the same status text that the catalog load uses.
 * The activity passes its install method into the composable, so file and intent work stays out of
 * the UI code.
 */
package store.husk.client

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * The husk.store.url system property overrides the built-in default server base. Both fetchApps
 * and the unreachable-server message read this value.
 */
val STORE_URL = System.getProperty("husk.store.url", "http://192.168.2.151:8090")

/**
 * One catalog entry. The available flag decides whether the card's install button can be pressed.
 */
data class StoreApp(
    val id: String, val name: String, val version: String,
    val description: String, val downloadURL: String, val available: Boolean,
)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HuskStoreScreen(::install) }
    }

    // Download failures become a status message instead of an exception, because only IOException
    // is caught. Anything thrown after the download, such as by getUriForFile or startActivity,
    // propagates into the coroutine that called this method.
    private suspend fun install(app: StoreApp): String {
        // The name comes from the id, so an id of "notes" gives notes.apk in the cache directory.
        // Installing the same app again overwrites the earlier file.
        val file = File(cacheDir, "${app.id}.apk")
        try {
            // The whole response is read into memory and then written out. This runs on the IO
            // dispatcher so the main thread is not blocked, and the code resumes on the caller's
            // context before starting the activity.
            withContext(Dispatchers.IO) { file.writeBytes(URL(app.downloadURL).readBytes()) }
        } catch (e: IOException) {
            return "Download von ${app.name} fehlgeschlagen"
        }
        // FileProvider throws if this authority is not declared or the cache directory is not
        // among its configured paths.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // Without the read-grant flag the installer could not open the content URI.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return "Installation von ${app.name} gestartet"
    }
}

/**
 * Throws on network failures and malformed JSON; the caller catches both. For example, a catalog
 * with two iOS entries and one Android entry yields a list of one.
 */
suspend fun fetchApps(): List<StoreApp> = withContext(Dispatchers.IO) {
    val json = URL("$STORE_URL/api/apps").readText()
    val arr  = JSONObject(json).getJSONArray("apps")
    (0 until arr.length())
        .map { arr.getJSONObject(it) }
        .filter { it.getString("platform") == "android" }
        .map {
            // Each field is required: getString and getBoolean throw when a key is absent. One
            // malformed Android entry therefore fails the whole load. Non-Android entries are
            // dropped before this point, so their fields are never read.
            StoreApp(
                id          = it.getString("id"),
                name        = it.getString("name"),
                version     = it.getString("version"),
                description = it.getString("description"),
                downloadURL = it.getString("downloadURL"),
                available   = it.getBoolean("available"),
            )
        }
}

val HuskViolet = Color(0xFF7C3AED)
val HuskBlue   = Color(0xFF38BDF8)
val HuskBg     = Color(0xFF0A0A0F)

@Composable
fun HuskStoreScreen(onInstall: suspend (StoreApp) -> String) {
    var apps   by remember { mutableStateOf(emptyList<StoreApp>()) }
    // This one status string serves as the loading text, the empty-catalog notice, the error text
    // and the install result. An empty string hides it.
    var status by remember { mutableStateOf("Lade Katalog \u2026") }
    val scope = rememberCoroutineScope()

    // Load the catalog once when the screen enters composition
    LaunchedEffect(Unit) {
        try {
            apps = fetchApps()
            status = if (apps.isEmpty()) "Keine Android-Apps im Katalog" else ""
        } catch (e: Exception) {
            // Exception is caught broadly, so JSON errors also show this unreachable-server
            // message.
            status = "Server nicht erreichbar: $STORE_URL"
        }
    }

    MaterialTheme(colorScheme = darkColorScheme(primary = HuskViolet, background = HuskBg)) {
        Column(
            Modifier
                .fillMaxSize()
                .background(HuskBg)
                .padding(20.dp)
        ) {
            Spacer(Modifier.height(32.dp))
            Text("husk-store", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Text("Dein privater App-Store", color = Color(0x8CF5F5F7), fontSize = 15.sp)
            Spacer(Modifier.height(20.dp))
            if (status.isNotEmpty()) {
                Text(status, color = HuskBlue, fontSize = 14.sp)
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(apps) { app ->
                    AppCard(app) {
                        // The scope belongs to this composition. If the screen leaves composition,
                        // the pending install is cancelled and its status never appears.
                        scope.launch { status = onInstall(app) }
                    }
                }
            }
        }
    }
}

@Composable
fun AppCard(app: StoreApp, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0x0FFFFFFF)),
    ) {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(56.dp)
                    .background(
                        Brush.linearGradient(listOf(HuskViolet, HuskBlue)),
                        RoundedCornerShape(14.dp)
                    )
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1 gives the text the leftover width, so the button keeps its size. The
            // description is cut to a single line.
            Column(Modifier.weight(1f)) {
                Text(app.name, color = Color.White, fontWeight = FontWeight.SemiBold)
                Text(
                    "v${app.version} \u00b7 ${app.description}",
                    color = Color(0x8CF5F5F7),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            // When the app is unavailable, the button is disabled so onClick cannot fire, and its
            // label changes to match.
            Button(
                onClick = onClick,
                enabled = app.available,
                shape = RoundedCornerShape(100.dp),
                colors = ButtonDefaults.buttonColors(containerColor = HuskViolet),
            ) {
                Text(if (app.available) "Installieren" else "Bald verf\u00fcgbar")
            }
        }
    }
}
