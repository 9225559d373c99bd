/*
 * Forwards the parameters stored in Indent.transactionParams to whichever app handles the EMVTX
 * intent action, then turns that app's reply into a map for Indent.transactionResultHandler.
 * onCreate copies each parameter into the intent as an extra and registers the result callback
 * before it launches. It launches only on a first creation. Every path, whether a returned result,
 * a cancellation or a launch failure, calls the handler and then finishes this activity.
 */
package com.talvonor.emv.sdk.indent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class TransactionLaunchActivity:AppCompatActivity()  {
    override fun onCreate(savedInstanceState: Bundle?)  {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        // Implicit intent: the payment app is resolved from the action string alone.
        val intent = Intent("com.talvonor.emv.sdk.EMVTX")
        // Only parameter keys are logged, never their values. Values of unsupported types are
        // skipped by the putExtra helper below.
        Indent.transactionParams.forEach {
            System.out.println("CHECKPOINT Sending App sending parameter ${it.key}");
            intent.putExtra(it)
        }
        // start the payment Activity and pass its result to the transaction handler
        val startForResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                var resultMap = mutableMapOf<String,Any>()
                // Any other code, including a cancel (RESULT_CANCELED, 0), yields a single entry
                // such as "Intent failed executing transaction application: 0".
                if(result.resultCode == Activity.RESULT_OK){
                    val resultData = result.data
                    System.out.println("CHECKPOINT Sending App received result");
                    val resultXtra = resultData?.extras
                    // An OK result with no data or no extras hands the handler an empty map. Null
                    // extra values become the string "null".
                    if(resultData!=null && resultData.extras!=null){
                        resultXtra?.keySet()?.forEach { key ->
                            val value = resultXtra.get(key)?:"null"
                            System.out.println("CHECKPOINT Sending app received $key");
                            resultMap[key] = value
                        }
                    }
                }
                else{
                    resultMap["exception"] = "Intent failed executing transaction application: ${result.resultCode}"
                }

                Indent.transactionResultHandler(resultMap.toMap())
                finish()
            }

        // recreated (a rotation): the first launch is still open and answers through startForResult
        if (savedInstanceState != null) return
        try {
            startForResult.launch(intent)
        }catch (e:ActivityNotFoundException){
            val resultMap= mutableMapOf<String,Any>()
            // Error code "0" means no installed app answers the EMVTX action; "1" covers any other
            // exception thrown by launch.
            resultMap["errorCode"]="0"
            resultMap["errorDescription"]="EMV Transaction Handler Not Installed"
            Toast.makeText(this, "EMV Transaction Handler Not Installed", Toast.LENGTH_SHORT).show()
            Indent.transactionResultHandler(resultMap.toMap())
            finish()
        } catch (e:Exception){
            val resultMap= mutableMapOf<String,Any>()
            resultMap["errorCode"]="1"
            resultMap["error"]=e.toString()
            Toast.makeText(this, "Error: $e", Toast.LENGTH_SHORT).show()
            Indent.transactionResultHandler(resultMap.toMap())
            finish()
        }


    }

    /**
     * Chooses the typed Intent.putExtra overload by the value's runtime type. The inner calls take
     * a key and a plain value, not a Map.Entry, so they reach Intent's overloads and do not
     * recurse. Any other value type is dropped without notice.
     */
    private fun Intent.putExtra(entry: Map.Entry<String, Any>) {
        val key = entry.key
        val value = entry.value
        when (value) {
            is String -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Byte -> putExtra(key, value)
            is Char -> putExtra(key, value)
            is Short -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
        }
    }

}
