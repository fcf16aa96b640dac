package com.ixlalor.camera.widget

/**
 * Class representing base item of [Switcher].
 */
abstract class SwitcherItem<TData : Comparable<in TData>>(val data: TData)
{
}
