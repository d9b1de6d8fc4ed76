package hydraulic.app.impl

import hydraulic.app.Application

public const val AGREE_TO_LICENSE_FLAG: String = "--agree-to-license"

private const val AGREE_TO_LICENSE_ENV_VAR = "AGREE_TO_LICENSE"
private const val PLEASE_REVIEW_THIS_UPDATED_AGREEMENT = "Please review this updated license agreement."
private const val ENABLE_CRASH_REPORT_ENV_VAR = "ENABLE_CRASH_REPORT"

/**
 * Builds an environment variable name scoped to this app. For example, CLI name "my-app" with
 * suffix "AGREE_TO_LICENSE" gives "MY_APP_AGREE_TO_LICENSE".
 */
internal fun Application.appVarName(varSuffix: String) = "${
    applicationMetadata.cliName.uppercase().replace("-", "_")
}_${varSuffix}"

internal val Application.crashReportEnabled: Boolean
    get() {
        // Only the exact version string "Dev" is opt-in; every other version reports crashes
        // unconditionally.
        if (applicationMetadata.version == "Dev") {
            val enabled = System.getenv(appVarName(ENABLE_CRASH_REPORT_ENV_VAR))
            // Any non-blank value enables reporting, including "false" or "0".
            return !enabled.isNullOrBlank()
        }
        return true
    }
