package app.ble.gatt

/** One step of the storage migration that runs when the SDK starts. */
interface MigrationStep {
    fun migrate(): MigrationResult

    /** What running this step's migration came to, as the migration runner sorts it. */
    val kind: StepKind
        get() = migrate().kind

    fun describe(): String = javaClass.simpleName

    enum class StepKind { BUILD, COLLECT, REPORT }

    enum class MigrationResult(val kind: StepKind) {
        NOT_NEEDED(StepKind.BUILD), MIGRATED(StepKind.COLLECT), FAILED(StepKind.REPORT)
    }
}
