/*
 * Exposes the default level from SettingsDefaults as a top-level value.
 */
package com.lb.contacts_sync.activities.activity_settings

import constants.SettingsDefaults

val value: Int = SettingsDefaults.DEFAULT_LEVEL
