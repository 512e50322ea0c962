/*
 * Parses an object that is either a scene or a video and passes the result, with its id, to
 * handleObject. isSatisfied looks for a wrapping "item" or "scene" object and reads its "type", or
 * the top-level "type" when neither exists, choosing VIDEO or else SCENE. Child parsers store
 * their result in the shared object field. These children sit under "scene" and "item" behind a
 * SwitchParser, or directly under the "$$$scene" and "$$$video" names. isLeaf then takes and
 * clears that field.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.JsonBinder.Node;
import com.raldator.common.root.TLReaderJson.JsonObject;

import java.util.HashMap;

/**
 * Parses generic object - a wrapper for TlObject
 */
public abstract class ObjectParser extends Node
{
	private final ProtocolContext	context;
	private final TLApiTarget		target;
	TLObjectType					objectType;
	TLObjectGeneric					object;
	private String					objectId;
	private final HashMap			parsers;
	private boolean					hasItem;

	public ObjectParser(final ProtocolContext context, TLApiTarget target)
	{
		this.context = context;
		this.target = target;
		addObjectChild("scene", isBound());
		addObjectChild("item", isBound());

		// Maps each object type to the parser registered for it at the top level, so isLeaf can
		// bind the one that matches objectType.
		this.parsers = new HashMap(TLObjectType.values().length);
		Node parser;

		parser = reset();
		addObjectChild("$$$scene", parser);
		this.parsers.put(TLObjectType.SCENE, parser);

		parser = resetRecursive();
		addObjectChild("$$$video", parser);
		this.parsers.put(TLObjectType.VIDEO, parser);
	}

	@Override
	public boolean isSatisfied()
	{
		hasItem = false;
		this.objectType = TLObjectType.SCENE;
		this.object = null;
		this.objectId = null;
		
		final JsonObject jsonData = getObject();
		JsonObject jsonObject = jsonData.getObject("item");
		
		if (jsonObject == null)
			jsonObject = jsonData.getObject("scene");
				
		if (jsonObject != null)
		{
			this.hasItem = true;
			if (TLObjectType.fromCode(jsonObject.getString("type")) == TLObjectType.VIDEO)
				this.objectType = TLObjectType.VIDEO;
		}
		else if (TLObjectType.fromCode(jsonData.getString("type")) == TLObjectType.VIDEO)
				this.objectType = TLObjectType.VIDEO;

		// The id is kept only when a wrapper was found, and it is read from the outer object.
		if (this.hasItem)
			this.objectId = getObject().getString("id");

		return false;
	}

	@Override
	public boolean isLeaf()
	{
		// Without a wrapping object, the parser for objectType is bound directly and its result is
		// returned; with one, the switch under "scene" or "item" does the work and false is
		// returned.
		final boolean waitsForName = hasItem ? false : bindChild((Node)this.parsers.get(this.objectType));
		
		final TLObjectGeneric object = this.object;
		final String objectId = this.objectId;
		this.object = null;
		this.objectId = null;
		
		handleObject(object, objectId);

		return waitsForName;
	}

	private Node reset()
	{
		return new SceneParser(this, this.context, this.target);
	}

	private Node resetRecursive()
	{
		return new VideoParser(this, this.context, this.target);
	}

	private Node isBound()
	{
		final Node sceneParser = reset();
		final Node videoParser = resetRecursive();
		// Each wrapper name gets its own switch with fresh scene and video parsers, all writing
		// back into this parser's object field.
		final Node rootParser = new SwitchParser(this, sceneParser, videoParser);

		rootParser.addObjectChild("$$$scene", sceneParser);
		rootParser.addObjectChild("$$$video", videoParser);

		return rootParser;
	}

	protected abstract void handleObject(final TLObjectGeneric object, final String objectId);
}
