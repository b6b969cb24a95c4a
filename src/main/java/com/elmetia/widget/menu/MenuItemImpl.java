/*
 * A MenuItem that only stores what its setters receive and hands it back from its getters, which
 * is how MenuAdapter reads the title, icon and enabled state. Setters for stored values return
 * this, so calls can be chained. The context is used only to resolve title and icon resource ids.
 * Action views, action providers, submenus and menu info are not kept: their getters return null
 * or false.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class MenuItemImpl implements MenuItem {

	/**
	 * Fields start at zero, null or false, except visible and enabled, which start true.
	 */
	private int					itemId;
	private int					groupId;
	private int					order;
	private CharSequence		title;
	private CharSequence		titleCondensed;
	private Drawable			icon;
	private Intent				intent;
	private char				numericShortcut;
	private char				alphabeticShortcut;
	private boolean				checkable;
	private boolean				checked;
	private boolean				visible			= true;
	private boolean				enabled			= true;
	private boolean				hasSubMenu;
	private OnMenuItemClickListener	clickListener;
	private Context				context;
	
	

	public MenuItemImpl(Context	context) {
		this.context	= context;
	}

	public int getItemId()	{
		return itemId;
	}

	public void	setItemId(int id)	{
		itemId	= id;
	}
	public int getGroupId()	{
		return groupId;
	}

	public void	setGroupId(int groupId)	{
		this.groupId	= groupId;
	}
	public int getOrder()	{
		return order;
	}

	public void	setOrder(int order)	{
		this.order	= order;
	}

	@Override
	public MenuItem	setTitle(CharSequence title)	{
		this.title	= title;
		return this;
	}

	@Override
	public MenuItem	setTitle(int title)	{
		// The string resource is resolved now and stored as text, so later configuration changes
		// do not update it.
		this.title	= context.getString(title);
		return this;
	}

	public CharSequence getTitle()	{
		return	title;
	}

	public MenuItem	setTitleCondensed(CharSequence title)	{
		this.titleCondensed	= title;
		return	this;
	}

	public CharSequence getTitleCondensed()	{
		return	titleCondensed;
	}

	public MenuItem	setIcon(Drawable icon)	{
		this.icon	= icon;
		return	this;
	}

	public MenuItem	setIcon(int iconRes) {
		// A zero resource id leaves the current icon unchanged rather than clearing it.
		if(iconRes != 0){
			icon	= context.getResources().getDrawable(iconRes);
		}
		return	this;
	}

	public Drawable	getIcon()	{
		return	icon;
	}

	public MenuItem	setIntent(Intent intent)	{
		this.intent	= intent;
		return	this;
	}

	public Intent getIntent()	{
		return	intent;
	}

	/**
	 * Sets both shortcuts in one call, with no case change or check on the characters.
	 */
	public MenuItem	setShortcut(char numericChar, char alphaChar) {
		numericShortcut = numericChar;
		alphabeticShortcut = alphaChar;
		return this;
	}

	public MenuItem setNumericShortcut(char numericChar) {
		numericShortcut = numericChar;
		return	this;
	}

	public char	getNumericShortcut() {
		return	numericShortcut;
	}

	public MenuItem setAlphabeticShortcut(char alphaChar) {
		alphabeticShortcut = alphaChar;
		return this;
	}

	public char	getAlphabeticShortcut() {
		return	alphabeticShortcut;
	}

	public MenuItem setCheckable(boolean checkable) {
		this.checkable = checkable;
		return this;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public MenuItem setChecked(boolean checked) {
		this.checked = checked;
		return this;
	}

	public boolean isChecked() {
		return checked;
	}

	public MenuItem setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public boolean isVisible() {
		return visible;
	}

	public	 MenuItem setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isEnabled()	{
		return enabled;
	}

	public boolean hasSubMenu()	{
		return	hasSubMenu;
	}

	/**
	 * No submenu is ever returned, whatever hasSubMenu reports.
	 */
	public SubMenu getSubMenu()	{
		return	null;
	}

	@Override
	public	 MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		// The listener is stored; nothing in this class invokes it.
		this.clickListener	= menuItemClickListener;
		return	this;
	}

	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	public boolean expandActionView() {
		return false;
	}

	public boolean collapseActionView() {
		return false;
	}

	public boolean	isActionViewExpanded() {
		return false;
	}

	/**
	 * The setters in this group return null rather than this item, so calls cannot be chained
	 * after them.
	 */
	public	 MenuItem setShowAsActionFlags(int actionEnum) {
		return	null;
	}

	@Override
	public	 MenuItem setActionView(View view) {
		return	null;
	}

	@Override
	public	 MenuItem setActionView(int resId) {
		return	null;
	}

	@Override
	public	 View getActionView() {
		return null;
	}

	@Override
	public	 MenuItem setActionProvider(ActionProvider actionProvider) {
		return	null;
	}

	@Override
	public	 ActionProvider getActionProvider() {
		return null;
	}

	@Override
	public	 MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return	null;
	}

	/**
	 * Accepts the flags and ignores them.
	 */
	@Override
	public void	setShowAsAction(int actionEnum)	{
	}

}
