/*
 * Holds fixed Compose content slots shared by several screens, grouped in nested objects by the
 * screen code that uses them. Each slot is created once, when its holder object is first accessed,
 * and holds no mutable state, so the order of calls does not matter. Slots with a body draw a
 * short Chinese label or an empty-state panel.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletons {
  object CatalogScreensKt {
    internal val lambda1840983550 = Lambda1840983550

    /**
     * A small 11.sp label that reads "reset".
     */
    internal val lambda906089031: @Composable RowScope.() -> Unit = {
      Text("重置", fontSize = 11.sp)
    }

    internal val lambda460626271 = Lambda8

    internal val lambda1840063422 = Lambda1840063422

    internal val lambda820617956 = Lambda10

    internal val lambda1040093409 = Lambda1

    /**
     * Has a LazyItemScope receiver, so it fits only inside a lazy list item. It shows a panel
     * saying there is no ranking yet, with a hint to check back later.
     */
    internal val lambda1979950241: @Composable LazyItemScope.() -> Unit = {
      StatePanel("暂无榜单", "稍后再来看看。")
    }

    internal val lambda71584135 = Lambda9

    /**
     * A "cancel" label in the secondary text colour at 13.sp.
     */
    internal val lambda962947768: @Composable RowScope.() -> Unit = {
      Text("取消", color = textSecondary, fontSize = 13.sp)
    }

    internal val lambda343483109 = Lambda7

    internal val lambda1941212061 = Lambda1941212061

    internal val lambda2134576531 = Lambda6

    internal val lambda1265311609 = Lambda1265311609

    internal val lambda139880069 = Lambda3

    internal val lambda872958208 = Lambda11

    internal val lambda1575554047 = Lambda4

    internal val lambda2109074624 = Lambda5

    /**
     * A "got it" label in default Text styling, with no explicit size or colour unlike its
     * siblings.
     */
    internal val lambda206019694: @Composable RowScope.() -> Unit = {
      Text("知道了")
    }

    internal val lambda949277881 = Lambda12

    internal val lambda1376547610 = Lambda2

    /**
     * Each numbered object's invoke has an empty body, so running one adds nothing to the row.
     */
    internal object Lambda1 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda2 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda3 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda4 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda5 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda6 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda7 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda8 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda9 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda10 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda11 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda12 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda1840983550 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda1840063422 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda1941212061 { @Composable public operator fun RowScope.invoke() {} }

    internal object Lambda1265311609 { @Composable public operator fun RowScope.invoke() {} }
  }

  // Not "DanmakuUiKt"/"GromoreAdUiKt": the compiler generates those JVM names for DanmakuUi.kt and GromoreAdUi.kt.
  object DanmakuUi {
    /**
     * A 12.sp label meaning "restore default settings".
     */
    internal val lambda1701334515: @Composable RowScope.() -> Unit = {
      Text("恢复默认设置", color = textSecondary, fontSize = 12.sp)
    }
  }

  object GromoreAdUi {
    /**
     * A 12.sp label meaning "close ad".
     */
    internal val lambda1386339842: @Composable RowScope.() -> Unit = {
      Text("关闭广告", fontSize = 12.sp)
    }
  }

  object GromoreAdsKt {
    /**
     * Unlike the numbered objects above, this invoke has a body that draws a label meaning "stop
     * the ad service and exit".
     */
    internal object Lambda1 {
      @Composable
      public operator fun RowScope.invoke() {
        Text("停用广告服务并退出")
      }
    }
  }
}
