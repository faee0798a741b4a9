package jp.co.meldatra.android.air_fix

/**
 * [SaveTestDataLineParser]
 * parse save text. or test text and add [PressureValue] to [testValues].
 */
internal class SaveTestDataLineParser(private val testValues: MutableList<PressureValue>) : (String) -> Unit {
    /**
     * Field 0 is a record-format date and field 1 a pressure. Shorter lines are skipped; bad
     * values throw.
     */
    override fun invoke(line: String) {
        val array = line.split(",")
        if (2 <= array.size) {
            val date = parseRecordDate(array[0])
            testValues.add(PressureValue(date.time, array[1].toFloat()))
        }
    }
}
