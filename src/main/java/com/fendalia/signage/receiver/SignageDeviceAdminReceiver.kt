/*
 * Registers the app as a device admin with no callbacks overridden.
 */
package com.fendalia.signage.receiver

import android.app.admin.DeviceAdminReceiver

class SignageDeviceAdminReceiver : DeviceAdminReceiver()
