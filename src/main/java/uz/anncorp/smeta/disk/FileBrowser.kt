package uz.anncorp.smeta.disk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the file browser of the disk screen. The platform side renders [state].
 */
class FileBrowser(
    private val repository: DiskRepository,
    private val scope: CoroutineScope,
    private val companyIdProvider: () -> Long?,
) {
    /** Attached by the platform; receives fetched files and navigation requests. */
    var view: DiskFileStore? = null

    data class State(
        val tab: DiskScope = DiskScope.MINE,
        val stack: List<DiskCrumb> = emptyList(),
        val rows: List<DiskRowModel> = emptyList(),
        val status: LoadStatus = LoadStatus.LOADING,
        val offline: Boolean = false,
        val forbidden: Boolean = false,
        val detail: DiskDetail? = null,
    ) {
        val hasStack: Boolean get() = stack.isNotEmpty()
    }

    enum class LoadStatus { LOADING, READY, FAILED }

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState

    // Files of the last listing, keyed for openItem.
    private var itemsById: Map<String, DiskFile> = emptyMap()
    private var reloadJob: Job? = null
    private var openJob: Job? = null

    fun selectSection(tab: DiskScope) {
        // A new tab starts from a fresh State, dropping the stack, rows, open detail and error
        // flags.
        mutableState.value = State(tab = tab)
        reload()
    }

    fun pushFolder(id: Long, name: String) {
        mutableState.value = mutableState.value.copy(stack = mutableState.value.stack + DiskCrumb(id, name))
        reload()
    }

    /** Steps back one level; at the top it is a no-op. */
    fun popFolder() {
        val current = mutableState.value
        if (current.stack.isEmpty()) return
        mutableState.value = current.copy(stack = current.stack.dropLast(1))
        reload()
    }

    fun openItem(key: String) {
        val file = itemsById[key] ?: return
        openJob?.cancel()
        mutableState.value = mutableState.value.copy(detail = DiskDetail(file = file))
        openJob = scope.launch {
            val versions = repository.fetchVersions(file.fileId)
            // A null detail means it was closed during the fetch, so the versions are discarded.
            val detail = mutableState.value.detail ?: return@launch
            // The user moved on to another file while versions were loading.
            if (detail.file.fileId != file.fileId) return@launch
            mutableState.value = mutableState.value.copy(
                detail = detail.copy(versions = versions, versionsFailed = versions == null),
            )
        }
    }

    fun closeDetail() {
        openJob?.cancel()
        mutableState.value = mutableState.value.copy(detail = null)
    }

    /**
     * Fetches the open file, at [versionId] when given, and hands it to [view].
     */
    fun updateItem(versionId: Int?, save: Boolean) {
        val detail = mutableState.value.detail ?: return
        // While a fetch is running, further calls are ignored, so only one fetch runs per open
        // item.
        if (detail.busy) return
        mutableState.value = mutableState.value.copy(detail = detail.copy(busy = true, notice = null))
        openJob = scope.launch {
            val outcome = repository.fetchItem(detail.file, versionId)
            val notice = when (outcome) {
                is Outcome.Attachment -> {
                    view?.upload(outcome.fileName, outcome.mimeType, outcome.bytes, save)
                    if (save) DiskSaveStatus.SAVED else null
                }
                is Outcome.Failed -> outcome.notice
            }
            val current = mutableState.value.detail
            // The result is dropped when the detail was closed or another file was opened
            // meanwhile.
            if (current?.file?.fileId == detail.file.fileId) {
                mutableState.value = mutableState.value.copy(detail = current.copy(busy = false, notice = notice))
            }
        }
    }

    /** Target of the open item, or null when there is none. */
    fun getTarget(): DiskSystemTarget? {
        val file = mutableState.value.detail?.file ?: return null
        return resolveTarget(file)
    }

    /**
     * Sends the open item's target to [view]: by module and object id when the view
     * knows the module, otherwise by web path.
     */
    fun scrollToTarget() {
        val target = getTarget() ?: return
        val fileStore = view ?: return
        // Linking by module needs both a non-null module and the view listing it by name.
        if (target.module != null && fileStore.listNames().contains(target.module)) {
            fileStore.open(target.module, target.objectId)
        } else {
            fileStore.open(target.webPath, null)
        }
    }

    fun reload() {
        // Cancelling first keeps an older listing from landing after a newer one.
        reloadJob?.cancel()
        // The job reads tab and stack from this snapshot. Later navigation calls reload again,
        // which cancels this job.
        val snapshot = mutableState.value
        mutableState.value = snapshot.copy(status = LoadStatus.LOADING, offline = false, forbidden = false)
        reloadJob = scope.launch {
            val folder = snapshot.stack.lastOrNull()?.id
            // The second trash listing is skipped when companyIdProvider returns null, leaving a
            // single result.
            val results = if (snapshot.tab == DiskScope.TRASH) {
                // Trash is loaded unscoped and, when a company is available, scoped to it too.
                listOfNotNull(
                    repository.loadListing(DiskScope.TRASH, null),
                    companyIdProvider()?.let { repository.loadListing(DiskScope.TRASH, it) },
                )
            } else {
                listOf(repository.loadListing(snapshot.tab, companyIdProvider(), folder))
            }
            val loaded = results.filter { it !is DiskListResult.Failed }
            // When every listing failed, the flags come from the first failure, and the previous
            // rows stay in state.
            if (loaded.isEmpty()) {
                val failure = results.filterIsInstance<DiskListResult.Failed>().firstOrNull()
                mutableState.value = mutableState.value.copy(
                    status = LoadStatus.FAILED,
                    offline = failure?.offline ?: false,
                    forbidden = failure?.forbidden ?: false,
                )
            } else {
                // Rows are deduplicated by key and the first occurrence wins. In trash, the
                // unscoped listing therefore takes precedence over the company-scoped one.
                val seen = HashSet<String>()
                val rows = loaded.flatMap { result ->
                    when (result) {
                        is DiskListResult.Listing -> result.value.toRows()
                        is DiskListResult.Shared -> result.items.toRows()
                        is DiskListResult.Failed -> emptyList()
                    }
                }.filter { seen.add(it.key) }
                mutableState.value = mutableState.value.copy(rows = rows, status = LoadStatus.READY)
            }
            // Rebuilt after every attempt, so it is empty when all listings fail. Keys use "f"
            // plus fileId for listings, and the first letter of kind plus id for shared items.
            // Items of kind "papka" get no entry, so openItem ignores them.
            itemsById = loaded.flatMap { result ->
                when (result) {
                    is DiskListResult.Listing -> result.value.files.map { "f${it.fileId}" to it }
                    is DiskListResult.Shared -> result.items
                        .filter { it.kind != "papka" }
                        .map { "${it.kind.take(1)}${it.id}" to
                            DiskFile(fileId = it.id, fileName = it.name, mime = it.mime, null, null, null, false, 0, null) }
                    is DiskListResult.Failed -> emptyList()
                }
            }.toMap()
        }
    }
}
