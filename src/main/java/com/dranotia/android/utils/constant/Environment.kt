/*
 * Maps each backend deployment to its connection settings: REST host and HTTPS URL, websocket host
 * and wss URL, a message topic name, a one-character code, and raw resource ids for certificates.
 * Each mapping is an exhaustive when with no else branch, so a new enum constant will not compile
 * until every function handles it. The URL builders only wrap the host functions, so changing a
 * host also changes its URL. findBy gives a reverse lookup from any of these derived values back
 * to a constant.
 */
package com.dranotia.android.utils.constant

import com.dranotia.android.R

/**
 * Declaration order matters: findBy scans constants in this order and returns the first match, so
 * reordering can change which constant a shared value resolves to.
 */
enum class Environment {
    PRODUCTION_AWS,
    PRODUCTION_AWS_EAST,
    PRODUCTION_AWS_GOV,
    PRODUCTION_AWS_EU,
    PRODUCTION_AWS_AU,
    PRODUCTION_GCP,
    PRODUCTION_GCP_CANADA,
    STAGING_AWS,
    STAGING_GCP,
    STAGING_AWS_GOV,
    CANARY_AWS_US,
    PRODUCTION_GCP_UK,
    PRODUCTION_AWS_UAE,
    PRODUCTION_GCP_CENTRAL,  // GC4
    PRODUCTION_GCP_SAUDI_ARABIA, // GC6
    PRODUCTION_GCP_JAPAN, // GC7
    PRODUCTION_GCP_INDIA // GC5
}

fun Environment.restURL(): String = "https://${this.restHost()}"

fun Environment.restHost(): String {
    return when (this) {
        Environment.PRODUCTION_AWS -> "api.vendor.example"
        Environment.PRODUCTION_AWS_EAST -> "api.ac2.vendor.example"
        Environment.PRODUCTION_AWS_GOV -> "api.us.vendor-gov.example"
        Environment.PRODUCTION_AWS_EU -> "api.eu.vendor.example"
        Environment.PRODUCTION_AWS_AU -> "api.ac5.vendor.example"
        Environment.PRODUCTION_GCP -> "api.gc1.vendor.example"
        Environment.PRODUCTION_GCP_CANADA -> "api.gc2.vendor.example"
        Environment.STAGING_AWS -> "api.vendorlab.example"
        Environment.STAGING_GCP -> "api.gc1.vendorlab.example"
        Environment.STAGING_AWS_GOV -> "api.staging.vendor-gov.example"
        Environment.CANARY_AWS_US -> "api.ac99.vendor.example"
        Environment.PRODUCTION_GCP_UK -> "api.gc3.vendor.example"
        Environment.PRODUCTION_AWS_UAE -> "api.ac6.vendor.example"
        Environment.PRODUCTION_GCP_CENTRAL -> "api.gc4.vendor.example"
        Environment.PRODUCTION_GCP_SAUDI_ARABIA -> "api.gc6.vendor.example"
        Environment.PRODUCTION_GCP_JAPAN -> "api.gc7.vendor.example"
        Environment.PRODUCTION_GCP_INDIA -> "api.gc5.vendor.example"
    }
}

/**
 * All seventeen characters are distinct, and the comparison is case-sensitive, so 'G' resolves to
 * PRODUCTION_GCP and 'g' to STAGING_GCP; that makes Environment::initialChar.findBy(c) one-to-one.
 */
fun Environment.initialChar(): Char {
    return when (this) {
        Environment.PRODUCTION_AWS -> 'P'
        Environment.PRODUCTION_AWS_EAST -> 'M'
        Environment.PRODUCTION_AWS_GOV -> 'F'
        Environment.PRODUCTION_AWS_EU -> 'E'
        Environment.PRODUCTION_AWS_AU -> 'A'
        Environment.PRODUCTION_GCP -> 'G'
        Environment.PRODUCTION_GCP_CANADA -> 'C'
        Environment.STAGING_AWS -> 'S'
        Environment.STAGING_GCP -> 'g'
        Environment.STAGING_AWS_GOV -> 'f'
        Environment.CANARY_AWS_US -> 'c'
        Environment.PRODUCTION_GCP_UK -> 'U'
        Environment.PRODUCTION_AWS_UAE -> 'Y'
        Environment.PRODUCTION_GCP_CENTRAL -> 'W'
        Environment.PRODUCTION_GCP_SAUDI_ARABIA -> 'B'
        Environment.PRODUCTION_GCP_JAPAN -> 'J'
        Environment.PRODUCTION_GCP_INDIA -> 'I'
    }
}

/**
 * Returns the bare host only; websocketURL adds the scheme, port and path.
 */
fun Environment.websocketHost(): String {
    return when (this) {
        Environment.PRODUCTION_AWS -> "client-terminator.vendorlab-net.example"
        Environment.PRODUCTION_AWS_EAST -> "client-terminator.ac2.vendor.example"
        Environment.PRODUCTION_AWS_GOV -> "client-terminator.us.vendor-gov.example"
        Environment.PRODUCTION_AWS_EU -> "client-terminator.eu.vendor.example"
        Environment.PRODUCTION_AWS_AU -> "client-terminator.ac5.vendor.example"
        Environment.PRODUCTION_GCP -> "client-terminator.gc1.vendor.example"
        Environment.PRODUCTION_GCP_CANADA -> "client-terminator.gc2.vendor.example"
        Environment.STAGING_AWS -> "client-terminator-staging.vendorlab-net.example"
        Environment.STAGING_GCP -> "client-terminator.gc1.vendorlab.example"
        Environment.STAGING_AWS_GOV -> "client-terminator.staging.vendor-gov.example"
        Environment.CANARY_AWS_US -> "client-terminator.ac99.vendor.example"
        Environment.PRODUCTION_GCP_UK -> "client-terminator.gc3.vendor.example"
        Environment.PRODUCTION_AWS_UAE -> "client-terminator.ac6.vendor.example"
        Environment.PRODUCTION_GCP_CENTRAL -> "client-terminator.gc4.vendor.example"
        Environment.PRODUCTION_GCP_SAUDI_ARABIA -> "client-terminator.gc6.vendor.example"
        Environment.PRODUCTION_GCP_JAPAN -> "client-terminator.gc7.vendor.example"
        Environment.PRODUCTION_GCP_INDIA -> "client-terminator.gc5.vendor.example"
    }
}

fun Environment.websocketURL(): String = "wss://${this.websocketHost()}:443/ws"


/**
 * Not one-to-one: two pairs of constants share a topic. A reverse lookup with findBy on
 * "mobile-client-production" returns PRODUCTION_AWS, because it is declared before PRODUCTION_GCP.
 */
fun Environment.topic(): String {
    return when (this) {
        Environment.PRODUCTION_AWS,
        Environment.PRODUCTION_GCP -> "mobile-client-production"

        Environment.PRODUCTION_AWS_EAST -> "mobile-client-use1prod2"
        Environment.PRODUCTION_AWS_GOV -> "mobile-client-usge1prod4"
        Environment.PRODUCTION_AWS_EU -> "mobile-client-eu"
        Environment.PRODUCTION_AWS_AU -> "mobile-client-apse2prod5"
        Environment.PRODUCTION_GCP_CANADA -> "mobile-client-nane1prod1"
        Environment.STAGING_AWS,
        Environment.STAGING_GCP -> "mobile-client-staging"

        Environment.STAGING_AWS_GOV -> "mobile-client-usgw1staging"
        Environment.CANARY_AWS_US -> "mobile-client-use2canary99"
        Environment.PRODUCTION_GCP_UK -> "mobile-client-euwe1prod3"
        Environment.PRODUCTION_AWS_UAE -> "mobile-client-mec1prod6"
        Environment.PRODUCTION_GCP_CENTRAL -> "mobile-client-usc1prod4"
        Environment.PRODUCTION_GCP_SAUDI_ARABIA -> "mobile-client-mec2prod6"
        Environment.PRODUCTION_GCP_JAPAN -> "mobile-client-asne1prod7"
        Environment.PRODUCTION_GCP_INDIA -> "mobile-client-aso1prod5"

    }
}

/**
 * Returns an Android raw resource id, not the certificate bytes. For every constant it equals the
 * first element of certificates().
 */
fun Environment.certificate(): Int {
    return when (this) {
        Environment.PRODUCTION_AWS -> R.raw.production_aws
        Environment.PRODUCTION_AWS_EAST -> R.raw.production_aws_east
        Environment.PRODUCTION_AWS_GOV -> R.raw.production_aws_gov
        Environment.PRODUCTION_AWS_EU -> R.raw.production_aws_eu
        Environment.PRODUCTION_AWS_AU -> R.raw.production_aws_au
        Environment.PRODUCTION_GCP -> R.raw.production_gcp
        Environment.PRODUCTION_GCP_CANADA -> R.raw.production_gcp_canada
        Environment.STAGING_AWS -> R.raw.staging_aws
        Environment.STAGING_GCP -> R.raw.staging_gcp
        Environment.STAGING_AWS_GOV -> R.raw.staging_aws_gov
        Environment.CANARY_AWS_US -> R.raw.canary_aws_us
        Environment.PRODUCTION_GCP_UK -> R.raw.production_gcp_uk
        Environment.PRODUCTION_AWS_UAE -> R.raw.production_aws_uae
        Environment.PRODUCTION_GCP_CENTRAL -> R.raw.production_gcp_central
        Environment.PRODUCTION_GCP_SAUDI_ARABIA -> R.raw.production_gcp_saudi_arabia
        Environment.PRODUCTION_GCP_JAPAN -> R.raw.production_gcp_japan
        Environment.PRODUCTION_GCP_INDIA -> R.raw.production_gcp_india
    }
}

/**
 * The list is never empty. PRODUCTION_AWS has three entries, STAGING_AWS has two, and every other
 * constant has one.
 */
fun Environment.certificates(): List<Int> {
    return when (this) {
        Environment.PRODUCTION_AWS -> listOf(
            R.raw.production_aws,
            R.raw.production_aws_01,
            R.raw.production_aws_02
        )

        Environment.PRODUCTION_AWS_EAST -> listOf(R.raw.production_aws_east)
        Environment.PRODUCTION_AWS_GOV -> listOf(R.raw.production_aws_gov)
        Environment.PRODUCTION_AWS_EU -> listOf(R.raw.production_aws_eu)
        Environment.PRODUCTION_AWS_AU -> listOf(R.raw.production_aws_au)
        Environment.PRODUCTION_GCP -> listOf(R.raw.production_gcp)
        Environment.PRODUCTION_GCP_CANADA -> listOf(R.raw.production_gcp_canada)
        Environment.STAGING_AWS -> listOf(R.raw.staging_aws, R.raw.staging_aws_01)
        Environment.STAGING_GCP -> listOf(R.raw.staging_gcp)
        Environment.STAGING_AWS_GOV -> listOf(R.raw.staging_aws_gov)
        Environment.CANARY_AWS_US -> listOf(R.raw.canary_aws_us)
        Environment.PRODUCTION_GCP_UK -> listOf(R.raw.production_gcp_uk)
        Environment.PRODUCTION_AWS_UAE -> listOf(R.raw.production_aws_uae)
        Environment.PRODUCTION_GCP_CENTRAL -> listOf(R.raw.production_gcp_central)
        Environment.PRODUCTION_GCP_SAUDI_ARABIA -> listOf(R.raw.production_gcp_saudi_arabia)
        Environment.PRODUCTION_GCP_JAPAN -> listOf(R.raw.production_gcp_japan)
        Environment.PRODUCTION_GCP_INDIA -> listOf(R.raw.production_gcp_india)
    }
}

/**
 * Needs reified so that enumValues<E>() can list the constants at the call site. It applies the
 * receiver function to each constant in declaration order, compares with ==, and returns the first
 * match or null when none matches; for example Environment::initialChar.findBy('c') gives
 * CANARY_AWS_US.
 */
inline fun <reified E : Enum<E>, V> ((E) -> V).findBy(value: V) =
    enumValues<E>().firstOrNull { this(it) == value }
