// Stand-in: Otto's @Subscribe under the name the presenter uses.
package lf

typealias h_2 = com.squareup.otto.Subscribe
