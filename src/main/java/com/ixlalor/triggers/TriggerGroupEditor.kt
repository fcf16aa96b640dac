/*
 * Joins trigger action editing with trigger collection editing, as TriggerGroup.Editor implements.
 */
package com.ixlalor.triggers

interface TriggerGroupEditor : TriggerEditor, TriggerCollectionEditor
