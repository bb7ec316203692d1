/*
 * Shows one row per device contact and lets the user switch each phone number between synced and
 * not synced, then writes those choices to the database when the screen closes. ContactsLoader
 * fetches contacts and reads the stored rules in the background, reporting progress in the title,
 * and its rule map becomes syncRules. Row taps and the three menu actions all edit that one map in
 * place, and RulesAdapter reads it whenever a row is bound. Closing goes through finish(), which
 * starts SaveRulesLoader with the map and only really finishes once the save completes. When
 * EXTRA_SHOW_BEFORE_SYNC is set, each row also shows the contact's high-quality photo file next to
 * its thumbnail.
 */
package com.lb.contacts_sync.activities.sync_rules

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.collection.LruCache
import androidx.core.content.FileProvider
import androidx.core.view.MenuProvider
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.system.BaseActivity
import app.system.BaseViewHolder
import base.sortByText
import com.lb.contacts_sync.activities.fetch.FetchService
import com.lb.contacts_sync.databinding.ActivitySyncRulesListBinding
import com.lb.contacts_sync.databinding.ItemRowBinding
import com.lb.contacts_sync.db.room.AppDatabase
import com.lb.contacts_sync.AppInitializer
import com.lb.contacts_sync.R
import app.sync.dao.SyncRuleDao.SyncRule
import app.sync.dao.SyncRuleDao.SyncRule.ALWAYS_SYNC
import app.sync.dao.SyncRuleDao.SyncRule.NEVER_SYNC
import imaging.ThumbnailDecoder
import app.permissions.PermissionChecker
import app.permissions.PermissionGroup
import app.util.AppUtils
import app.util.ContactFetcher
import app.util.ContactFetcher.ContactEntry as Contact
import app.util.DiagnosticsReporter
import app.util.LayoutUtils
import app.util.PhoneUtils
import app.util.TaskLoader
import app.util.isActivityGone
import app.util.ToastHelper
import app.util.getActionBarSize
import app.util.showChildById
import app.util.showChildView
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SyncRulesActivity : BaseActivity<ActivitySyncRulesListBinding>(ActivitySyncRulesListBinding::inflate) {

    companion object {
        /**
         * Both ids live in the companion object, so they are assigned once per process; a
         * recreated activity asks LoaderManager for the same ids and reconnects to loaders that
         * are still running.
         */
        private val CONTACTS_LOADER_ID = TaskLoader.next()
        private val SAVE_RULES_LOADER_ID = TaskLoader.next()
    }


    /**
     * Keyed by phone number. A missing key means the default, which rows show as synced. The map
     * stays null until contacts finish loading, and the menu actions and row clicks dereference it
     * with !!.
     */
    private var syncRules: HashMap<String, SyncRule>? = null
    /**
     * The same list object the adapter holds, so a position in this list is also the row position
     * used when the menu actions report changed rows.
     */
    private var contacts: ArrayList<Contact>? = null

    // single background thread on which the contacts' photos are decoded
    private val bitmapLoadingDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * Puts up the saving screen and saves the rules through a loader, so a configuration change
     * while saving reconnects to the same work instead of starting a second save.
     */
    private fun saveRulesAndFinish() {
        binding.viewAnimator.showChildById(R.id.saving)

        val loaderManager = LoaderManager.getInstance(this)
        val loader = loaderManager.getLoader<Void?>(SAVE_RULES_LOADER_ID)
        // With nothing loaded and no save already under way there is nothing to write, so the
        // activity closes at once.
        if (syncRules == null && loader == null) {
            super.finish()
            return
        }
        val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Void?> {
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<Void?> =
                SaveRulesLoader(this@SyncRulesActivity, syncRules)

            override fun onLoaderReset(loader: Loader<Void?>) {}

            override fun onLoadFinished(loader: Loader<Void?>, data: Void?) {
                // Calls the base finish directly; calling the override here would pass through
                // saveRulesAndFinish again and start another save cycle.
                super@SyncRulesActivity.finish()
            }
        }
        loaderManager.initLoader(SAVE_RULES_LOADER_ID, null, loaderCallbacks)
    }

    override fun finish() {
        val hasPermission = PermissionChecker.hasPermissionGroup(this, PermissionGroup.CONTACTS)
        // Without the contacts permission nothing was loaded, so the activity closes normally.
        // Otherwise the close only goes ahead through the save path, and a call made while the
        // activity is gone or changing configuration is dropped.
        if (!hasPermission)
            super.finish()
        else if (!isActivityGone(this) && !isChangingConfigurations)
            saveRulesAndFinish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // lifecycleScope has cancelled the decodes by now, so the thread can go.
        bitmapLoadingDispatcher.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // finish() repeats this permission check and so takes its direct path here, without trying
        // to save.
        val hasPermission = PermissionChecker.hasPermissionGroup(this, PermissionGroup.CONTACTS)
        if (!hasPermission) {
            ToastHelper.makeToastFromResource(this, R.string.no_permission, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        AppInitializer.initialize(this)

        AppUtils.applyDefaultToView(binding.recyclerView)
        LayoutUtils.addDividerDecoration(this, binding.recyclerView, true)

        AppUtils.applyConfigToAppBar(binding.appBarLayout)
        setSupportActionBar(binding.toolbar)

        val loaderManager = LoaderManager.getInstance(this)

        // A save loader that already exists means the activity was recreated mid-save, so the
        // screen goes straight back to waiting for that save rather than loading contacts again.
        if (loaderManager.getLoader<Void?>(SAVE_RULES_LOADER_ID) != null) {
            saveRulesAndFinish()
            return
        }

        // Turns on the high-quality photo column in each row and makes ContactsLoader read the
        // photo folder.
        val showBeforeSync = intent.getBooleanExtra("EXTRA_SHOW_BEFORE_SYNC", false)

        // Any fragment already registered under this tag is reused, so only one holds the bitmap
        // cache that all rows share.
        val bitmapCacheTag = SyncRulesFragment.getTagName()
        val fragment: SyncRulesFragment = supportFragmentManager.findFragmentByTag(
            bitmapCacheTag
        ) as SyncRulesFragment?
            ?: SyncRulesFragment().also {
                supportFragmentManager.beginTransaction().add(it, bitmapCacheTag).commit()
            }
        val bitmapCache = fragment.bitmapCache

        val numOfColumns = LayoutUtils.getGridSpanCount(this@SyncRulesActivity, null)

        binding.recyclerView.layoutManager = GridLayoutManager(this, numOfColumns)
        val inflater = LayoutInflater.from(this)

        val toolbarHeight = this@SyncRulesActivity.getActionBarSize()

        binding.viewAnimator.showChildById(R.id.loading)
        // Progress arrives on the main thread, posted by ContactsLoader. For example, progress 3
        // of 10 fills R.string.progress with 3 and 10 in the title bar.
        val progressCallback = object : FetchService.ProgressCallback {
            override fun onProgress(progress: Int, total: Int) {
                if (!isActivityGone(this@SyncRulesActivity))
                    binding.titleText.text = getString(R.string.progress, progress, total)
            }
        }
        // A loader that survived recreation still points at the old activity's callback, so it
        // gets the new one here before the callbacks are attached again.
        val loader = loaderManager.getLoader<ArrayList<Contact>>(CONTACTS_LOADER_ID) as ContactsLoader?
        loader?.setListener(WeakReference(progressCallback))
        loaderManager.initLoader(
            CONTACTS_LOADER_ID,
            null,
            object : LoaderManager.LoaderCallbacks<ArrayList<Contact>> {
                override fun onCreateLoader(
                    id: Int,
                    args: Bundle?,
                ): Loader<ArrayList<Contact>> {
                    val loader = ContactsLoader(this@SyncRulesActivity, showBeforeSync)
                    loader.setListener(WeakReference(progressCallback))
                    return loader
                }

                override fun onLoadFinished(
                    loader: Loader<ArrayList<Contact>>,
                    data: ArrayList<Contact>,
                ) {

                    binding.viewAnimator.showChildView(binding.recyclerView)
                    // The activity takes the loader's own map object, not a copy, so later edits
                    // here change the map the loader holds.
                    syncRules = (loader as ContactsLoader).rulesSnapshot()
                    contacts = data
                    invalidateOptionsMenu()
                    // Starts empty and serves as the adapter's cache of formatted phone numbers,
                    // filled the first time each row is bound.
                    val names = HashMap<String, String>()

                    val isoCountryCode = PhoneUtils.getCountryIso(this@SyncRulesActivity)
                    binding.recyclerView.adapter =
                        RulesAdapter(
                            inflater,
                            data,
                            this@SyncRulesActivity,
                            names,
                            bitmapCache,
                            showBeforeSync,
                            isoCountryCode,
                            toolbarHeight
                        )
                }

                override fun onLoaderReset(loader: Loader<ArrayList<Contact>>) {
                }
            },
        )

        this@SyncRulesActivity.addMenuProvider(object : MenuProvider {

            override fun onCreateMenu(
                menu: Menu,
                menuInflater: MenuInflater,
            ) {
                // Until contacts have loaded the menu stays empty; invalidateOptionsMenu in
                // onLoadFinished rebuilds it once syncRules and contacts are set.
                if (contacts == null) return
                val syncAll = menu.add(R.string.sync_all)
                syncAll.setOnMenuItemClickListener { item -> syncAll(this@SyncRulesActivity, item) }

                val unSyncAll = menu.add(R.string.unsync_all)
                unSyncAll.setOnMenuItemClickListener { item -> unsyncAll(this@SyncRulesActivity, item) }

                val resetAll = menu.add(R.string.reset)
                resetAll.setOnMenuItemClickListener { item -> resetAll(this@SyncRulesActivity, item) }
            }

            // Every item has its own click listener, so this only reports the selection as
            // handled.
            override fun onMenuItemSelected(menuItem: MenuItem) = true
        }, this)
    }

    /** Sets every contact to NEVER_SYNC. */
    private fun unsyncAll(activity: SyncRulesActivity, item: MenuItem): Boolean {
        // Walks the list in step with a row counter, because adapter positions match the contacts
        // list. Only rows whose rule actually changes are passed to notifyItemChanged, and existing
        // NEVER_SYNC entries are left as they are.
        val contacts = activity.contacts!!
        var position = 0
        for (contact in contacts) {
            val map = activity.syncRules!!
            val rule = map[contact.phoneNumber!!]
            if (rule != NEVER_SYNC) {
                map[contact.phoneNumber!!] = NEVER_SYNC
                activity.binding.recyclerView.adapter!!.notifyItemChanged(position)
            }
            position++
        }
        return true
    }

    /** Removes all rules, so every contact gets the default (synced) state. */
    private fun syncAll(activity: SyncRulesActivity, item: MenuItem): Boolean {
        val contacts = activity.contacts!!
        val map = activity.syncRules!!
        var position = 0
        for (contact in contacts) {
            val rule = map[contact.phoneNumber!!]
            // A row is reported only when its rule is NEVER_SYNC, since null and ALWAYS_SYNC
            // already show as synced and look the same once the map is cleared.
            if (rule != null && rule != ALWAYS_SYNC) {
                activity.binding.recyclerView.adapter!!.notifyItemChanged(position)
            }
            position++
        }

        // The map is cleared after the loop because the loop reads each old rule to decide which
        // rows change.
        activity.syncRules!!.clear()
        return true
    }

    /** Removes all rules, then sets the contacts that have a photo to NEVER_SYNC. */
    private fun resetAll(activity: SyncRulesActivity, item: MenuItem): Boolean {
        // Because the map has just been cleared, every contact with a thumbnail URI finds no rule
        // and is set to NEVER_SYNC, so its row is reported. All other contacts fall back to the
        // default synced state, and those that were NEVER_SYNC before are reported too.
        val oldRules = HashMap(activity.syncRules!!)
        activity.syncRules!!.clear()
        val contacts = activity.contacts!!
        val map = activity.syncRules!!
        var position = 0
        for (contact in contacts) {
            if (contact.photoThumbUri != null) {
                val rule = map[contact.phoneNumber!!]
                if (rule != NEVER_SYNC) {
                    map[contact.phoneNumber!!] = NEVER_SYNC
                    activity.binding.recyclerView.adapter!!.notifyItemChanged(position)
                }
            } else if (oldRules[contact.phoneNumber!!] == NEVER_SYNC) {
                activity.binding.recyclerView.adapter!!.notifyItemChanged(position)
            }
            position++
        }
        return true
    }


    /**
     * Runs on a loader thread, so the database writes and file deletions survive a configuration
     * change; its completion is what lets the activity finish.
     */
    private class SaveRulesLoader(
        context: Context,
        private val rules: HashMap<String, SyncRule>?,
    ) : TaskLoader<Void?>(context) {

        /**
         * Returns null at once when there are no rules. Otherwise it stores the whole map, deletes
         * contacts marked NEVER_SYNC from the contacts table, and removes their photo files.
         */
        override fun loadInBackground(): Void? {
            if (rules == null) return null
            val database = AppDatabase.getDatabase(context)
            database.getSyncRuleDao().setSyncRules(rules)
            val hqPhotos = FetchService.getHqPhotosPath(context)
            val folder = File(hqPhotos)
            val hqPhotosList = folder.listFiles()

            // Gathers only the NEVER_SYNC phone numbers into a set, used both for the database
            // delete and for matching file names in the loop below.
            val contactsToDelete = rules.filter { e -> e.value == NEVER_SYNC }.map { it.key }.toHashSet()
            database.getFileTimestampDao().deleteByPhoneNumbers(contactsToDelete)

            // listFiles returns null when the folder is missing or cannot be read, and that case,
            // like an empty folder, skips file cleanup.
            if (!hqPhotosList.isNullOrEmpty()) {
                var hadWeird = false
                for (file in hqPhotosList) {
                    // A file name is the phone number before its first dot. For example, "123.jpg"
                    // gives "123", while ".jpg" or a name with no dot gives "" and is deleted as
                    // malformed.
                    val indexOfDot = file.name.indexOf(".")
                    val phoneNumber: String = if (indexOfDot < 0) "" else file.name.substring(0, indexOfDot)
                    if (phoneNumber.isBlank()) {
                        DiagnosticsReporter.logBreadcrumb("SyncRulesActivity SaveRulesLoader found weird file in hq photos folder:\"${file.name}\" indexOfDot:$indexOfDot")
                        file.delete()
                        hadWeird = true
                        continue
                    }
                    if (contactsToDelete.contains(phoneNumber)) {
                        file.delete()
                    }
                }
                if (hadWeird) {
                    DiagnosticsReporter.recordError("found weird files in hq photos folder")
                }
            }
            return null
        }
    }

    /**
     * Fetches all contacts in the background, optionally attaches the path of each one's
     * high-quality photo, sorts them and reads the stored sync rules, posting progress to the main
     * thread while it works.
     */
    private class ContactsLoader(
        context: Context,
        private val showBeforeSync: Boolean,
    ) : TaskLoader<ArrayList<Contact>>(context) {

        /**
         * Stays null until loadInBackground reaches its last step, and is read on the main thread
         * through rulesSnapshot once loading has finished.
         */
        private var rules: HashMap<String, SyncRule>? = null
        private var listener: WeakReference<FetchService.ProgressCallback>? = null
        /**
         * Progress reports from the fetch thread are posted here, so the listener is always called
         * on the main thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private var progressTotal: Int = 0
        private var progressCurrent: Int = 0

        /**
         * Hands out the loader's own map, which the activity then edits and later passes to
         * SaveRulesLoader.
         */
        fun rulesSnapshot() = rules

        fun setListener(listener: WeakReference<FetchService.ProgressCallback>) {
            this.listener = listener
        }

        /**
         * Reads the counters the fetch thread wrote last. Several reports posted close together
         * may all show the latest values.
         */
        private fun notifyProgress(loader: ContactsLoader) {
            loader.listener?.get()?.onProgress(loader.progressCurrent, loader.progressTotal)
        }

        override fun loadInBackground(): ArrayList<Contact> {
            // Built only in before-sync mode, this maps a phone number to the absolute path of its
            // photo file, using the same parsing and deletion of malformed names as
            // SaveRulesLoader.
            val oldFileNames =
                if (showBeforeSync) {
                    val hqPhotos = FetchService.getHqPhotosPath(context)
                    File(hqPhotos).listFiles()?.takeIf { it.isNotEmpty() }?.let { list ->
                        var hadWeird = false
                        val map =
                            HashMap<String, String>(list.size).also { names ->
                                for (file in list) {
                                    val indexOfDot = file.name.indexOf(".")
                                    val phoneNumber = if (indexOfDot < 0) "" else file.name.substring(0, indexOfDot)
                                    if (phoneNumber.isBlank()) {
                                        DiagnosticsReporter.logBreadcrumb("found weird file in hq photos folder:\"${file.name}\" indexOfDot:$indexOfDot")
                                        file.delete()
                                        hadWeird = true
                                        continue
                                    }
                                    names[phoneNumber] = file.absolutePath
                                }
                            }
                        if (hadWeird) {
                            DiagnosticsReporter.recordError("SyncRulesActivity ContactsLoader found weird files in hq photos folder")
                        }
                        map
                    }
                } else
                    null

            // One Runnable is shared by all posts, since it reads the current counter fields
            // rather than values captured at posting time.
            val callback = Runnable { notifyProgress(this) }

            val list = ArrayList(
                ContactFetcher.fetchContacts(context, object : FetchService.ProgressCallback {
                    override fun onProgress(progress: Int, totalSteps: Int) {
                        this@ContactsLoader.progressTotal = totalSteps
                        this@ContactsLoader.progressCurrent = progress
                        mainHandler.post(callback)
                    }
                }, null).phoneToContactInfoMap.values,
            )

            // displayName ends up holding the photo file path, or null when no file matches the
            // number. The adapter uses it as that path for both the preview and the image click.
            if (oldFileNames != null)
                for (e in list) {
                    e.displayName = oldFileNames[e.phoneNumber]
                }

            // Passes the contact label (empty when null) as the text key and phone number order as
            // the secondary comparator. The comparator dereferences phone numbers with !!, as does
            // the rest of this screen.
            list.sortByText(
                textSelector = { v: Contact -> v.contactLabel ?: "" },
                thenComparator = Comparator { a: Contact, b: Contact -> a.phoneNumber!!.compareTo(b.phoneNumber!!) },
            )

            // Rules are read after the fetch, so rulesSnapshot stays null until the whole load is
            // done.
            val database = AppDatabase.getDatabase(context)
            rules = database.getSyncRuleDao().getSyncRuleMap()

            return list
        }
    }

    private class RuleViewHolder(
        binding: ItemRowBinding,
    ) : BaseViewHolder<ItemRowBinding>(binding) {
        /**
         * The bitmap load for whatever this holder currently shows. It is cancelled on rebind so a
         * recycled row does not receive an earlier contact's images.
         */
        var loadJob: Job? = null
    }

    /**
     * Binds each contact to a row showing its rule, formatted number, label, thumbnail and, in
     * before-sync mode, its photo preview, decoding missing bitmaps off the main thread into the
     * shared cache.
     */
    private class RulesAdapter(
        private val inflater: LayoutInflater,
        private val data: ArrayList<Contact>,
        private val act: SyncRulesActivity,
        private val names: HashMap<String, String>,
        private val bitmapCache: LruCache<String, Bitmap>,
        private val showBeforeSync: Boolean,
        private val isoCountryCode: String,
        private val toolbarHeight: Int,
    ) :
        RecyclerView.Adapter<RuleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleViewHolder {

            val rowView = ItemRowBinding.inflate(inflater, parent, false)
            val holder = RuleViewHolder(rowView)
            // Starts hidden; binding shows the preview container only once a photo bitmap exists
            // for the row.
            holder.binding.toContainerView.visibility = View.GONE

            // Each click listener reads the position from holder.bindingAdapterPosition when it
            // fires, not when it is created, and skips negative values.
            holder.binding.iconView.setOnClickListener { view ->
                val position = holder.bindingAdapterPosition
                if (position < 0) return@setOnClickListener
                val contact = data[position]

                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(contact.lookupUri)
                act.startActivity(intent)
            }

            holder.binding.imageView.setOnClickListener { view ->
                val position = holder.bindingAdapterPosition
                if (position < 0) return@setOnClickListener
                val contact = data[position]
                // In before-sync mode displayName holds the photo file path set by ContactsLoader,
                // which the !! here depends on.
                val photoPath = contact.displayName!!

                val photo = File(photoPath)

                val photoUri =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        FileProvider.getUriForFile(act, act.packageName + ".provider", photo)
                    else
                        Uri.fromFile(photo)

                val intent =
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(photoUri, "image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                act.startActivity(intent)
            }

            // Toggles the rule and updates the label and color in place without rebinding the row.
            holder.itemView.setOnClickListener { view ->
                val position = holder.bindingAdapterPosition
                if (position < 0) return@setOnClickListener
                val phoneNumber = data[position].phoneNumber!!
                val allMap = act.syncRules!!
                val rule = allMap[phoneNumber]
                // null becomes NEVER_SYNC, ALWAYS_SYNC becomes NEVER_SYNC and NEVER_SYNC becomes
                // ALWAYS_SYNC, so the first tap on a default row, which shows as synced, marks it
                // not synced.
                val newRule =
                    if (rule == null)
                        NEVER_SYNC
                    else {
                        if (rule == ALWAYS_SYNC) NEVER_SYNC else ALWAYS_SYNC
                    }
                allMap[phoneNumber] = newRule

                holder.binding.titleText.setText(if (newRule == ALWAYS_SYNC) R.string.sync else R.string.unsync)
                holder.binding.titleText.setTextColor(if (newRule == ALWAYS_SYNC) Color.GREEN else Color.RED)
            }
            return holder
        }

        override fun onBindViewHolder(holder: RuleViewHolder, position: Int) {
            // Looks up the contact by holder.bindingAdapterPosition, not by the position argument.
            val contact = data[holder.bindingAdapterPosition]
            val phoneNumber = contact.phoneNumber!!
            val rule = act.syncRules!![phoneNumber]
            // Both a missing rule and ALWAYS_SYNC count as synced (green); only NEVER_SYNC shows
            // as not synced (red).
            holder.binding.titleText.setText(if (rule == null || rule == ALWAYS_SYNC) R.string.sync else R.string.unsync)
            holder.binding.titleText.setTextColor(if (rule == null || rule == ALWAYS_SYNC) Color.GREEN else Color.RED)

            // Formats each number only once per adapter, then serves it from the names cache on
            // later binds.
            val formattedNumber = names[phoneNumber] ?: PhoneUtils.formatPhoneNumber(act, phoneNumber, isoCountryCode).also { names[phoneNumber] = it }
            holder.binding.subtitleText.text = formattedNumber

            holder.binding.captionText.text = contact.contactLabel

            val key = contact.photoThumbUri
            val uri = contact.lookupUri

            // Cancelling before anything else keeps a load started for this holder's previous
            // contact from drawing over the new one.
            holder.loadJob?.cancel()
            holder.loadJob = null
            val keyString = key?.toString()
            var isIconLoaded = false
            // The thumbnail URI's string form is the cache key; a contact without a thumbnail URI
            // is never looked up in or stored to the cache.
            val cachedIconMode = if (keyString == null) null else bitmapCache.get(keyString)
            if (cachedIconMode != null) {
                holder.binding.iconView.setImageBitmap(cachedIconMode)
                holder.binding.iconView.scaleType = ImageView.ScaleType.CENTER_CROP
                isIconLoaded = true
            } else
                holder.binding.iconView.scaleType = ImageView.ScaleType.CENTER_INSIDE.also {
                    holder.binding.iconView.setImageResource(R.drawable.placeholder)
                }
            val contactFileName = contact.displayName
            var cachedMainMode: Bitmap? = null
            // Photo bitmaps share the same cache, keyed by file path, and are looked up only in
            // before-sync mode with a non-empty path.
            if (showBeforeSync && contactFileName != null && contactFileName.isNotEmpty())
                cachedMainMode = bitmapCache.get(contactFileName)

            if (cachedMainMode != null) {
                holder.binding.toContainerView.visibility = View.VISIBLE
                holder.binding.imageView.setImageBitmap(cachedMainMode)
            } else {
                holder.binding.toContainerView.visibility = View.GONE
            }
            // No job starts when both images came from the cache. Otherwise the job decodes the
            // thumbnail again even if only the photo was missing.
            val needLoadMainMode = showBeforeSync && cachedMainMode == null
            val needLoadIcon = !isIconLoaded
            if (!needLoadIcon && !needLoadMainMode) return

            val contentResolver = act.contentResolver
            // The coroutine starts and ends on the main thread through lifecycleScope, switching
            // to the single decoding thread only for the decode itself, so the views below are
            // touched on the main thread.
            holder.loadJob = act.lifecycleScope.launch {
                var iconBitmap: Bitmap? = null
                var mainModeBitmap: Bitmap? = null
                // thumbnail for the icon, falling back to the lookup URI; the HQ photo file for the main mode
                withContext(act.bitmapLoadingDispatcher) {
                    // toolbarHeight is passed as the target size, so icons and photos are decoded
                    // at about the app bar's height.
                    iconBitmap = ThumbnailDecoder.decode(contentResolver, key, toolbarHeight)
                        ?: ThumbnailDecoder.decodeFallback(contentResolver, uri, toolbarHeight)
                    if (showBeforeSync && !contactFileName.isNullOrEmpty())
                        mainModeBitmap = ThumbnailDecoder.decodeScaled(contactFileName, toolbarHeight, toolbarHeight)
                }
                val icon = iconBitmap
                val mainMode = mainModeBitmap
                if (!isActive) {
                    // the view was rebound meanwhile, so only keep the results for later
                    if (icon != null && keyString != null)
                        bitmapCache.put(keyString, icon)
                    if (showBeforeSync && mainMode != null && !contactFileName.isNullOrEmpty())
                        bitmapCache.put(contactFileName, mainMode)
                    return@launch
                }

                // A missing photo bitmap leaves the container as binding set it, which is hidden
                // when nothing was cached.
                if (mainMode != null) {
                    holder.binding.toContainerView.visibility = View.VISIBLE
                    holder.binding.imageView.setImageBitmap(mainMode)
                }
                if (icon != null) {
                    holder.binding.iconView.setImageBitmap(icon)
                    if (keyString != null)
                        bitmapCache.put(keyString, icon)
                } else
                    holder.binding.iconView.setImageResource(R.drawable.placeholder)

                // Real bitmaps fill the view (CENTER_CROP), while the placeholder keeps its own
                // size (CENTER_INSIDE), matching the cached case above.
                holder.binding.iconView.scaleType = if (icon == null) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
            }
        }

        /**
         * The count comes from the list passed in at creation, the same list object the activity
         * keeps as contacts.
         */
        override fun getItemCount() = data.size

    }

}
