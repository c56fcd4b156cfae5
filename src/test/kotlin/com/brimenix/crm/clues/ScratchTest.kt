package com.brimenix.crm.clues

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.brimenix.crm.MainActivity
import com.brimenix.crm.StubRule
import com.brimenix.crm.data.Prefs
import com.brimenix.crm.data.remote.ClueApi
import com.brimenix.crm.stub.CrmStub
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(StubRule("zhangsan")).around(compose)
    private fun go(n: String) {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val s = Prefs.getSession(app)!!
        println("$n token=${s.token} cls=${CrmStub::class.java.classLoader} ${System.identityHashCode(CrmStub)}")
        println("$n " + runBlocking { ClueApi.loadAll(s, app) }.javaClass.simpleName + " " + CrmStub.requests)
        println("$n act app same=${compose.activity.application === app} actTok=${Prefs.getSession(compose.activity)?.token} appCtxTok=${Prefs.getSession(compose.activity.applicationContext)?.token}")
        Thread.sleep(3000)
        println("$n after " + CrmStub.requests + " " + Prefs.getSession(app)!!.token)
    }
    @Test fun a() = go("A")
    @Test fun b() = go("B")
}
