// Stands in for Android's Health Connect system service ("healthconnect", android.health.connect.HealthConnectManager), which Robolectric lacks.
package altetra.andplay.eu.host

import android.content.Context
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthServicesInitializer
import android.health.connect.InsertRecordsResponse
import android.health.connect.RecordIdFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import android.os.Process
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

/**
 * Keeps the records written through HealthConnectManager in memory: an insert replaces a record of
 * the same type and client id, a delete removes records by client id. Listed in robolectric.properties.
 */
@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {
    @RealObject private lateinit var manager: HealthConnectManager

    /**
     * The connect client reads grants from the app's PackageInfo flags, so the health permissions
     * the app's manifest grants (Robolectric's PackageManager.checkPermission) are marked granted there.
     */
    @Implementation
    fun __constructor__(context: Context, service: IHealthConnectService) {
        val pm = context.packageManager
        val pkg = context.packageName
        pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
            .filter { it.startsWith("android.permission.health.") && pm.checkPermission(it, pkg) == PackageManager.PERMISSION_GRANTED }
            .forEach { pm.grantRuntimePermission(pkg, it, Process.myUserHandle()) }
        reflector(Original::class.java, manager).__constructor__(context, service)
    }

    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        for (r in records) {
            val id = r.metadata.clientRecordId
            if (id != null) stored.removeIf { it.javaClass == r.javaClass && it.metadata.clientRecordId == id }
            stored += r
        }
        // Answered on the caller's thread, before it suspends, so the result never lands on a thread without a Looper.
        callback.onResult(InsertRecordsResponse(records))
    }

    @Implementation
    fun deleteRecords(
        ids: List<RecordIdFilter>,
        executor: Executor,
        callback: OutcomeReceiver<Void, HealthConnectException>,
    ) {
        stored.removeIf { r ->
            ids.any { it.recordType == r.javaClass && it.clientRecordId != null && it.clientRecordId == r.metadata.clientRecordId }
        }
        callback.onResult(null)
    }

    @ForType(HealthConnectManager::class)
    interface Original {
        @Direct fun __constructor__(context: Context, service: IHealthConnectService)
    }

    companion object {
        /** The records the stand-in holds, as the platform classes. */
        @JvmStatic val stored: MutableList<Record> = CopyOnWriteArrayList()
    }
}

/**
 * Puts a "healthconnect" binder into Robolectric's ServiceManager when the platform registers its
 * Health Connect service, so getSystemService("healthconnect") yields a HealthConnectManager.
 * Listed in robolectric.properties.
 */
@Implements(HealthServicesInitializer::class)
class ShadowHealthServicesInitializer {
    companion object {
        @JvmStatic @Implementation
        fun registerServiceWrappers() {
            val service = ReflectionHelpers.createNullProxy(IHealthConnectService::class.java)
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
            reflector(Registrar::class.java).registerServiceWrappers()
        }
    }

    @ForType(HealthServicesInitializer::class)
    interface Registrar {
        @Static @Direct fun registerServiceWrappers()
    }
}
