package jp.velberia.kmsplus.clear;

/**
 * Common base of the cleaner's pages (CacheClearPagerView, DeepClearView).
 */
public abstract class BaseClearView {
}
