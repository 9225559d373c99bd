/*
 * Holds the parameters and callbacks shared with the two launch activities, and starts those
 * activities. doTransaction and configure store their arguments in companion fields, then launch
 * the matching activity. That activity reads the parameters in onCreate and later calls the stored
 * handler with a result map. The fields are single static slots, so a second call made before the
 * first result arrives replaces them.
 */
package com.talvonor.emv.sdk.indent

import android.content.Context
import android.content.Intent

class Indent {
    companion object {
        public var transactionParams = mapOf<String,Any>()
        /**
         * lateinit: TransactionLaunchActivity throws UninitializedPropertyAccessException if it
         * reports before doTransaction has set this.
         */
        public lateinit var transactionResultHandler:(Map<String,Any>)->Unit
        public var configParams = mapOf<String,Any>()
        public lateinit var configResultHandler:(Map<String,Any>)->Unit

        @Throws(ClassNotFoundException::class)
        public fun doTransaction(  context:Context ,
                                   transactionParams: Map<String,Any>,
                                   transactionResultHandler: (Map<String, Any>) -> Unit
        ){
            this.transactionParams =transactionParams
            this.transactionResultHandler =transactionResultHandler
            // the launched activity reports back through transactionResultHandler
            val intent = Intent(context,Class.forName("com.talvonor.emv.sdk.indent.TransactionLaunchActivity"))
            context.startActivity(intent)
        }

        public fun configure(  context:Context ,
                               configParams: Map<String,Any>,
                               configResultHandler: (Map<String, Any>) -> Unit
        ){
            this.configParams =configParams
            this.configResultHandler =configResultHandler
            // the launched activity reports back through configResultHandler
            val intent = Intent(context,Class.forName("com.talvonor.emv.sdk.indent.ConfigLaunchActivity"))
            context.startActivity(intent)
        }
    }

}
