/*
 * Names ContainerActivity as the activity the base push service targets.
 */
package com.zalrivia.eac.push

import com.zalrivia.eac.act.ContainerActivity
import com.ts.sharedui.gcm.BaseFirebasePushService

class PushService : BaseFirebasePushService() {
    override val targetActivity = ContainerActivity::class.java
}
