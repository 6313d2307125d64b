/*
 * Decides whether the client must stop, using a remote kill-switch configuration and the client's
 * OS version, SDK version, environment and org id. Checks run in a fixed order: the system-wide
 * flag, the Android platform flag, the OS version list, the SDK version list, then the revoke-all
 * and location feature rules. The first rule that matches logs its message through MistLogger and
 * returns true. False comes only when no rule matches. Feature rules look up the org-id list that
 * belongs to the client's environment.
 */
package com.dranotia.android.domain.usecase.killswitch

import android.os.Build
import com.dranotia.android.data.model.response.Feature
import com.dranotia.android.data.model.response.KillSwitch
import com.dranotia.android.domain.model.KillSwitchClientInfo
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.utils.constant.Environment

object KillSwitchUtils {
  fun shouldKill(killSwitchClientInfo: KillSwitchClientInfo, killSwitch: KillSwitch): Boolean {
    if (killSwitch.systemWide) {
      MistLogger.debug(KillSwitchError.SYSTEM_IS_DOWN.getErrorMessage())
      return true
    }

    val killPlatform = killSwitch.platforms?.android
    if (killPlatform != null) {
      if (killPlatform.platformWide) {
        MistLogger.debug(KillSwitchError.ANDROID_PLATFORM_DISABLED.getErrorMessage())
        return true
      }

      // A "*" entry matches any version. A null list gives null from the safe call, which is not
      // true, so it counts as no match.
      val match1 = killPlatform.osVersions?.contains("*") == true ||
          killPlatform.osVersions?.contains(killSwitchClientInfo.osVersion) == true
      val match2 = killPlatform.coreSDK?.contains("*") == true ||
          killPlatform.coreSDK?.contains(killSwitchClientInfo.sdkVersion) == true
      // The OS version is checked before the SDK version, so when both match only the OS message
      // is logged.
      if (match1) {
        MistLogger.debug(
          KillSwitchError.ANDROID_VERSION_DISABLED.getErrorMessage(
            Build.VERSION.RELEASE
          )
        )
        return true
      } else if (match2) {
        MistLogger.debug(
          KillSwitchError.CORE_SDK_VERSION_DISABLED.getErrorMessage(
            killSwitchClientInfo.sdkVersion
          )
        )
        return true
      }
    }

    val killFeatureList = killSwitch.features
    if (killFeatureList != null) {
      // featureWide blocks every environment and org, so it is tested before the per-environment
      // org list. A null revokeAll falls through to the org check, which then returns false.
      if (killFeatureList.revokeAll?.featureWide == true) {
        MistLogger.debug(KillSwitchError.ENVIRONMENT_ALL_FEATURES_REVOKED.getErrorMessage())
        return true
      } else if (isEnvListContaining(killSwitchClientInfo, killFeatureList.revokeAll)) {
        MistLogger.debug(KillSwitchError.ALL_FEATURES_REVOKED.getErrorMessage(killSwitchClientInfo.orgId))
        return true
      }

      // Location follows the same two-step test as revokeAll: first the flag for all environments,
      // then the org list for this environment.
      if (killFeatureList.location?.featureWide == true) {
        MistLogger.debug(KillSwitchError.ENVIRONMENT_LOCATION_FEATURE_DISABLED.getErrorMessage())
        return true
      } else if (isEnvListContaining(killSwitchClientInfo, killFeatureList.location)) {
        MistLogger.debug(KillSwitchError.ORG_LOCATION_FEATURE_DISABLED.getErrorMessage(killSwitchClientInfo.orgId))
        return true
      }
    }
    // Reached when nothing matched, which includes the case where both platforms and features are
    // null.
    return false
  }

  // "*" in the environment list matches every org
  private fun isEnvListContaining(
    killSwitchClientInfo: KillSwitchClientInfo,
    feature: Feature?
  ): Boolean {
    // A null feature, or no list for this environment, gives null and therefore false.
    val envList = getEnvList(killSwitchClientInfo.env, feature)
    return if (envList != null) {
      envList.contains(killSwitchClientInfo.orgId) || envList.contains("*")
    } else false
  }

  private fun getEnvList(
    mistEnvironment: Environment,
    feature: Feature?
  ): ArrayList<String>? {
    // The when covers every Environment constant without an else branch, so adding a constant
    // needs a new branch here. Both government environments return an empty list, so neither their
    // org id nor "*" can match.
    return when (mistEnvironment) {
      Environment.PRODUCTION_AWS -> feature?.productionAWS
      Environment.PRODUCTION_AWS_EAST -> feature?.productionAWSEast
      Environment.PRODUCTION_AWS_EU -> feature?.productionAWSEU
      Environment.PRODUCTION_AWS_AU -> feature?.productionAWSAU
      Environment.PRODUCTION_AWS_GOV -> ArrayList()
      Environment.PRODUCTION_AWS_UAE -> feature?.productionAWSUAE
      Environment.PRODUCTION_GCP -> feature?.productionGCP
      Environment.PRODUCTION_GCP_CANADA -> feature?.productionGCPCanada
      Environment.PRODUCTION_GCP_UK -> feature?.productionGCPUK
      Environment.PRODUCTION_GCP_CENTRAL -> feature?.productionGCPCentral
      Environment.PRODUCTION_GCP_INDIA -> feature?.productionGCPIndia
      Environment.PRODUCTION_GCP_JAPAN -> feature?.productionGCPJapan
      Environment.PRODUCTION_GCP_SAUDI_ARABIA -> feature?.productionGCPSaudiArabia
      Environment.STAGING_AWS -> feature?.stagingAWS
      Environment.STAGING_GCP -> feature?.stagingGCP
      Environment.STAGING_AWS_GOV -> ArrayList()
      Environment.CANARY_AWS_US -> feature?.canaryAWSUS
    }
  }
}
