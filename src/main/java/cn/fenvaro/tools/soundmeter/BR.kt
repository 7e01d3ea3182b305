package cn.fenvaro.tools.soundmeter

/** Ids of the layout variables the bindings in [cn.fenvaro.tools.soundmeter.databinding] accept. */
object BR {
    const val _all = 0
    const val viewModel = 1
}
