/*
 * Packs the arguments of one loadThumbnails call into an object that works as a () -> Any?, so it
 * can be stored and run later. Invoking it forwards every stored field unchanged and returns what
 * loadThumbnails returns.
 */
package com.lb.contacts_sync.activities.sync_rules

import android.content.ContentResolver
import android.net.Uri
import kotlin.jvm.internal.Ref

class SyncRulesTask(
    val ruleId: Int,
    val contactsSelection: Ref.ObjectRef<String?>,
    val phonesSelection: Ref.ObjectRef<String?>,
    val resolver: ContentResolver,
    val contactsUri: Uri,
    val mode: Int,
    val dataUri: Uri,
    val flag: Boolean,
    val accountType: String
) : () -> Any? {
    override fun invoke(): Any? = loadThumbnails(
        ruleId,
        contactsSelection,
        phonesSelection,
        resolver,
        contactsUri,
        mode,
        dataUri,
        flag,
        accountType
    )
}
