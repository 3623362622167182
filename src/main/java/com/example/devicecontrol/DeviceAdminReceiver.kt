package com.example.devicecontrol

/** The app's device admin component; its policies are listed in res/xml/device_admin.xml. */
class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver()
