/*
 * Holds the free plan's daily sales cap and a process-wide paid flag that starts false.
 */
package snr.keikopos.data

// Stand-in for the billing service, which cannot be reached from here: it answers unpaid, so the
// free plan and its limit hold. Only a test's own call sets isPaid.
object Billing {
    const val FREE_PLAN_DAILY_SALES = 50
    var isPaid = false
}
