package cn.soltetro.manager;

/**
 * The app's play controller; nothing in this engine calls a member of it.
 */
public class PlayManager {
}
