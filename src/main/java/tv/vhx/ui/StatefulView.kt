package tv.vhx.ui

/**
 * A view drawn entirely from one state value.
 */
interface StatefulView<S> {
    fun render(state: S)

    /**
     * setState only forwards to render. Implementors override render.
     */
    fun setState(state: S) = render(state)
}
