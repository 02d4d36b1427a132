/*
 * Requests Health Connect write permissions for exercise session, heart rate, active calorie,
 * distance and steps records when the activity opens, and writes one steps record once all of them
 * are held. onCreate builds the client, or finishes below API 28. It then registers the
 * permission-result contract and starts a coroutine that runs checkPermissions. That method either
 * inserts the record through insertSteps or launches the request. The result callback only shows a
 * toast, so a fresh grant leads to no insert until the next onCreate.
 */
package com.milenor.runmaster.healthconnect

import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.lifecycleScope
import com.milenor.runmaster.R
import kotlinx.coroutines.launch
import java.time.ZonedDateTime

class PermissionsRationaleActivity : AppCompatActivity() {
    /**
     * Assigned only in onCreate on API 28 and above; reading it before that throws, which is why
     * the else branch returns early.
     */
    lateinit var client: HealthConnectClient

    // Define the permissions required
    private val permissions = setOf(
        HealthPermission.createWritePermission(ExerciseSessionRecord::class),
        HealthPermission.createWritePermission(HeartRateRecord::class),
        HealthPermission.createWritePermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.createWritePermission(DistanceRecord::class),
        HealthPermission.createWritePermission(StepsRecord::class)
    )

    /**
     * Initializes the activity by setting the layout and setting up the Health Connect client.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_healthconnect)

        // Initialize the Health Connect client
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            client = HealthConnectClient.getOrCreate(
                this,
                listOf("com.google.android.apps.healthdata")
            )
            toast("HealthConnectClient is Available")
        } else {
            toast("HealthConnectClient not Available")
            this.finish()
            // Without this return, the code below would register the launcher and read client,
            // which is still uninitialized.
            return
        }

        // Register for Health Connect permissions results
        val requestPermissions = registerForActivityResult(
            PermissionController.createRequestPermissionResultContract("com.google.android.apps.healthdata")
        ) { granted ->
            if (granted.containsAll(permissions)) {
                // Permissions successfully granted
                toast("Permissions successfully granted")
            } else {
                // Lack of required permissions
                toast("Lack of required permissions")
            }

        }

        // checkPermissions suspends, so it runs in lifecycleScope, which is cancelled when the
        // activity is destroyed; the launcher is registered first, because result registration
        // must happen before the activity starts.
        lifecycleScope.launch {

            checkPermissions(client, permissions, requestPermissions)
        }
    }

    /**
     * Checks if the required permissions are granted.
     * If not, it requests them.
     */
    private suspend fun checkPermissions(healthConnectClient: HealthConnectClient,
                                         permissions: Set<HealthPermission>,
                                         launcher: ActivityResultLauncher<Set<HealthPermission>>) {
        // containsAll requires every one of the five permissions, so a partial grant still leads
        // to a new request.
        val granted = healthConnectClient.permissionController.getGrantedPermissions(permissions)
        if (granted.containsAll(permissions)) {
            // Permissions already granted
            toast("Permissions already granted")

            // Both times come from separate now() calls truncated to whole seconds; at 10:15:30.7
            // this gives a record from 10:14:30 to 10:15:30.
            val startTime = ZonedDateTime.now().minusMinutes(1).withNano(0)
            val endTime = ZonedDateTime.now().withNano(0)

            insertSteps(healthConnectClient, startTime, endTime, 888)
        } else {
            // Request permissions
            launcher.launch(permissions)
        }
    }

    private suspend fun insertSteps(
        healthConnectClient: HealthConnectClient,
        startTime: ZonedDateTime,
        endTime: ZonedDateTime,
        count: Long
    ) {
        // Each instant keeps its zone offset, so the record stores local wall time alongside the
        // absolute moment.
        val steps = listOf(
            StepsRecord(
                startTime = startTime.toInstant(),
                startZoneOffset = startTime.offset,
                endTime = endTime.toInstant(),
                endZoneOffset = endTime.offset,
                count = count
            )
        )
        healthConnectClient.insertRecords(steps)
    }

    /**
     * Helper function to display a toast message.
     */
    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Returning true lets the options menu show, though no items are added to it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
