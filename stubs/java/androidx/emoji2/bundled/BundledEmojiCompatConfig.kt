// Stand-in for androidx.emoji2:emoji2-bundled, which no registry serves. Its emoji font can't be
// had, so the loader reports failure: EmojiCompat stays off and text shows as it is.
package androidx.emoji2.bundled

import android.content.Context
import androidx.emoji2.text.EmojiCompat

class BundledEmojiCompatConfig(context: Context) : EmojiCompat.Config(EmojiCompat.MetadataRepoLoader { callback ->
    callback.onFailed(IllegalStateException("bundled emoji font is not available"))
})
