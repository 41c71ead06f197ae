package com.music.wortkhjy.cut

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VoiceTextTest : AppTest() {

    private fun temp() = File(Host.app().tempPath).listFiles()!!.map { it.name }

    @Test
    fun voicePreviewsEffectsAndSavesTheChosenOneOverTheSpan() {
        // Kept so the last check can confirm that saving an effect on another file left this file
        // in place.
        val original = Host.media("voice.wav", 3)
        val voice = Host.openTool(R.id.tool_voice, "voice.wav")
        val grid = voice.findViewById<RecyclerView>(R.id.recycler_voice)
        fun choose(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Position 0 is the original-sound entry.
        assertEquals("原声", grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_item).text)
        val play = voice.findViewById<ImageView>(R.id.ibPlay)

        choose(2)
        // The preview is written as a .wav into temp and starts playing, which turns the play icon
        // to pause.
        Host.waitUntil("the preview") { temp().any { it.endsWith(".wav") } && shadowOf(play.drawable).createdFromResId == R.mipmap.ic_pause }
        assertEquals("全部：00:00:03", voice.findViewById<TextView>(R.id.tv_all).text)
        choose(0)
        Host.idle()
        // Choosing the original sound keeps playback going, so the pause icon stays.
        assertEquals(R.mipmap.ic_pause, shadowOf(play.drawable).createdFromResId)
        voice.findViewById<View>(R.id.ibSave).performClick()
        // With the original sound chosen, the save is refused with the tip.
        assertTrue(Host.tipShown("没有变声，无需保存"))
        // another file, given an effect after the original sound was chosen, leaves the first file alone
        Host.media("other.wav", 3)
        voice.findViewById<View>(R.id.libMusictrimChooseA).performClick()
        Host.pick(voice, "other.wav")

        // A snapshot of temp names before the effect, so the preview can be found by difference.
        val before = temp()
        choose(1)
        Host.waitUntil("the preview") { (temp() - before).isNotEmpty() }
        val preview = (temp() - before).single()
        Host.idle()
        // Saves 0–2000 of 3000 ms, so 2000 ms is expected.
        Host.span(voice.findViewById(R.id.cvVideoTrimBar), 0, 2000, 3000)
        voice.findViewById<View>(R.id.ibSave).performClick()
        val saved = Host.saved(voice)
        assertTrue(saved.parent == Host.app().musicDirPath && saved.name.endsWith(".wav"))
        assertEquals(2000.0, Host.durationMs(saved).toDouble(), 100.0)
        // Effect 1 is expected to raise the 440 Hz source by a factor of 1.4, to about 616 Hz,
        // within 15 Hz.
        assertEquals(440 * 1.4, Host.frequency(saved), 15.0)
        // Saving removes the preview from temp.
        assertFalse(preview in temp())
        assertTrue(original.exists())
    }

    /** Cuts the text screen's file and waits for what the recogniser gives in the text box. */
    private fun recognise(name: String): Pair<Activity, String> {
        val text = Host.openTool(R.id.tool_text, name)
        val box = text.findViewById<EditText>(R.id.et_content)
        // Copying before the cut, while the box is empty, must show the nothing-to-copy tip.
        text.findViewById<View>(R.id.iBtnCopy).performClick()
        assertTrue(Host.tipShown("无可复制内容"))
        text.findViewById<View>(R.id.iBtnCut).performClick()
        // Recognition is asynchronous, so the test polls until the box has any text.
        Host.waitUntil("the recognised text") { box.text.isNotEmpty() }
        return text to box.text.toString()
    }

    @Test
    fun textPutsTheRecognisedWordsInTheBoxAndCopiesThem() {
        // Host.media only provides the directory. espeak-ng then overwrites speech.wav with spoken
        // words.
        val speech = File(Host.media("speech.wav", 1).parentFile, "speech.wav")
        Host.run("espeak-ng", "-w", speech.path, "hello world, this is a test of speech to text")
        val (text, words) = recognise("speech.wav")
        // The words are expected to be only lower-case letters, apostrophes and spaces.
        assertTrue(words.matches(Regex("[a-z' ]+")))
        // Recognition must leave no files in temp.
        assertEquals(emptyList<String>(), temp())
        text.findViewById<View>(R.id.iBtnCopy).performClick()
        assertTrue(Host.tipShown("复制成功"))
        val clipboard = Host.app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(words, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun largeClipsGoThroughTheObjectStoreAndAFailedUploadIsReported() {
        val big = File(Host.media("big.wav", 1).parentFile, "big.wav")
        // Writes 360 s of stereo silence at 44.1 kHz over big.wav. With the server up, the
        // expected result is the no-text message.
        Host.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo", "-t", "360", big.path)
        Host.startServer()
        assertEquals("暂未未识别出有效文字", recognise("big.wav").second)

        // With the server stopped, the same cut must fail at the upload.
        Host.stopServer()
        val text = Host.openTool(R.id.tool_text, "big.wav")
        text.findViewById<View>(R.id.iBtnCut).performClick()
        Host.waitUntil("the upload failure") { Host.tipShown("文件上传失败了！") }
        // One temp file remains until the dialog is confirmed, and confirming removes it.
        assertEquals(1, temp().size)
        Host.click(Host.latestDialog()!!.window!!.decorView, "确定")
        assertEquals(emptyList<String>(), temp())
    }
}
