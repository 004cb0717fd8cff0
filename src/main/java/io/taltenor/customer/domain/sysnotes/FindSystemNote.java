/*
 * Holds the criteria for a system note search as six sets: note ids, trace ids, resource types,
 * resource ids, note texts and triggering identity ids. Criteria are collected through
 * FindSystemNoteBuilder, either in code via by() or by Jackson while deserializing JSON. The
 * builder gathers values in lists and on build() turns each list into an unmodifiable set without
 * duplicates. BeanBuilder is a second, setter-based way in that hands its sets to the constructor
 * as given. The object itself has only final fields, with getters, equals, hashCode and toString
 * generated by Lombok.
 */
package io.taltenor.customer.domain.sysnotes;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.taltenor.common.util.Find;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(builderClassName = "FindSystemNoteBuilder", builderMethodName = "by", toBuilder = true)
@JsonDeserialize(builder = FindSystemNote.FindSystemNoteBuilder.class)
public final class FindSystemNote implements Find<SystemNote> {

    /**
     * Each set is one criterion; FindSystemNoteBuilder stores an empty set, never null, when no
     * value was added, while BeanBuilder can leave a set null.
     */
    private final Set<@NotNull UUID> ids;
    private final Set<@NotNull String> traceIds;
    private final Set<@NotNull ResourceType> resourceTypes;
    private final Set<@NotNull UUID> resourceIds;
    private final Set<@NotNull String> notes;
    private final Set<@NotNull UUID> triggeredByIdentityIds;

    /**
     * Stores the six references as given, without copying; both builders create instances through
     * here, and the annotation names the parameters for tools that bind by constructor property
     * names.
     */
    @ConstructorProperties({"ids", "traceIds", "resourceTypes", "resourceIds", "notes", "triggeredByIdentityIds"})
    FindSystemNote(final Set<@NotNull UUID> ids, final Set<@NotNull String> traceIds,
            final Set<@NotNull ResourceType> resourceTypes, final Set<@NotNull UUID> resourceIds,
            final Set<@NotNull String> notes, final Set<@NotNull UUID> triggeredByIdentityIds) {
        this.ids = ids;
        this.traceIds = traceIds;
        this.resourceTypes = resourceTypes;
        this.resourceIds = resourceIds;
        this.notes = notes;
        this.triggeredByIdentityIds = triggeredByIdentityIds;
    }

    /**
     * Mutable, setter-based alternative whose singular-named fields get Lombok getters and
     * setters; build() passes each set straight to the constructor, so a field left unset reaches
     * the result as null, and sets are neither copied nor made unmodifiable.
     */
    @Data
    public static class BeanBuilder {
        Set<@NotNull UUID> id;
        Set<@NotNull String> traceId;
        Set<@NotNull ResourceType> resourceType;
        Set<@NotNull UUID> resourceId;
        Set<@NotNull String> note;
        Set<@NotNull UUID> triggeredByIdentityId;
        public FindSystemNote build() { return new FindSystemNote(id,traceId,resourceType,resourceId,note,triggeredByIdentityId); }
    }

    /**
     * With an empty prefix, Jackson maps each JSON property to the builder method of the same
     * name, so an "ids" array is appended through ids(...) and a single "id" value through
     * id(...), and build() is called at the end.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class FindSystemNoteBuilder {
        /**
         * Values are gathered in lists that stay null until first used; duplicates and insertion
         * order are kept here and only collapsed into sets by build().
         */
        private ArrayList<@NotNull UUID> ids;
        private ArrayList<@NotNull String> traceIds;
        private ArrayList<@NotNull ResourceType> resourceTypes;
        private ArrayList<@NotNull UUID> resourceIds;
        private ArrayList<@NotNull String> notes;
        private ArrayList<@NotNull UUID> triggeredByIdentityIds;

        // singly-added
        public FindSystemNoteBuilder id(@NotNull final UUID id) {
            // The list is created lazily on the first value, so a criterion that is never touched
            // stays null and build() treats it as empty.
            if (this.ids == null) this.ids = new ArrayList<>();
			this.ids.add(id);
            return this;
        }
        public FindSystemNoteBuilder traceId(@NotNull final String traceId) {
			if (this.traceIds == null) this.traceIds = new ArrayList<>();
			this.traceIds.add(traceId);
            return this;
        }
        public FindSystemNoteBuilder resourceType(@NotNull final ResourceType resourceType) {
            if (this.resourceTypes == null) this.resourceTypes = new ArrayList<>();
			this.resourceTypes.add(resourceType);
            return this;
        }
        public FindSystemNoteBuilder resourceId(@NotNull final UUID resourceId) {
            if (this.resourceIds == null) this.resourceIds = new ArrayList<>();
			this.resourceIds.add(resourceId);
            return this;
        }
        public FindSystemNoteBuilder note(@NotNull final String note) {
            if (this.notes == null) this.notes = new ArrayList<>();
			this.notes.add(note);
            return this;
        }
        public FindSystemNoteBuilder triggeredByIdentityId(@NotNull final UUID triggeredByIdentityId) {
            if (this.triggeredByIdentityIds == null) this.triggeredByIdentityIds = new ArrayList<>();
			this.triggeredByIdentityIds.add(triggeredByIdentityId);
            return this;
        }

        // plural-added
        public FindSystemNoteBuilder ids(final Collection<? extends @NotNull UUID> ids) {
            // A null collection is rejected with a NullPointerException, but its elements are
            // appended without any null check; repeated calls add to the list rather than replace
            // it.
            if (ids == null) throw new NullPointerException("ids cannot be null");
            if (this.ids == null) this.ids = new ArrayList<>();
            this.ids.addAll(ids);
            return this;
        }
        public FindSystemNoteBuilder traceIds(final Collection<? extends @NotNull String> traceIds) {
            if (traceIds == null) throw new NullPointerException("traceIds cannot be null");
            if (this.traceIds == null) this.traceIds = new ArrayList<>();
            this.traceIds.addAll(traceIds);
            return this;
        }
        public FindSystemNoteBuilder resourceTypes(final Collection<? extends @NotNull ResourceType> resourceTypes) {
            if (resourceTypes == null) throw new NullPointerException("resourceTypes cannot be null");
            if (this.resourceTypes == null) this.resourceTypes = new ArrayList<>();
            this.resourceTypes.addAll(resourceTypes);
            return this;
        }
        public FindSystemNoteBuilder resourceIds(final Collection<? extends @NotNull UUID> resourceIds) {
            if (resourceIds == null) throw new NullPointerException("resourceIds cannot be null");
            if (this.resourceIds == null) this.resourceIds = new ArrayList<>();
            this.resourceIds.addAll(resourceIds);
            return this;
        }
        public FindSystemNoteBuilder notes(final Collection<? extends @NotNull String> notes) {
            if (notes == null) throw new NullPointerException("notes cannot be null");
            if (this.notes == null) this.notes = new ArrayList<>();
            this.notes.addAll(notes);
            return this;
        }
        public FindSystemNoteBuilder triggeredByIdentityIds(final Collection<? extends @NotNull UUID> triggeredByIdentityIds) {
            if (triggeredByIdentityIds == null) throw new NullPointerException("triggeredByIdentityIds cannot be null");
            if (this.triggeredByIdentityIds == null) this.triggeredByIdentityIds = new ArrayList<>();
            this.triggeredByIdentityIds.addAll(triggeredByIdentityIds);
            return this;
        }

        // clear values
        public FindSystemNoteBuilder clearIds() {
            // Empties the list but keeps it allocated; a cleared criterion builds to an empty set
            // just like one never set, and calling this before any value was added does nothing.
            if (this.ids != null) this.ids.clear();
            return this;
        }
        public FindSystemNoteBuilder clearTraceIds() {
            if (this.traceIds != null) this.traceIds.clear();
            return this;
        }
        public FindSystemNoteBuilder clearResourceTypes() {
            if (this.resourceTypes != null) this.resourceTypes.clear();
            return this;
        }
        public FindSystemNoteBuilder clearResourceIds() {
            if (this.resourceIds != null) this.resourceIds.clear();
            return this;
        }
        public FindSystemNoteBuilder clearNotes() {
            if (this.notes != null) this.notes.clear();
            return this;
        }
        public FindSystemNoteBuilder clearTriggeredByIdentityIds() {
            if (this.triggeredByIdentityIds != null) this.triggeredByIdentityIds.clear();
            return this;
        }

        // build final object
        public FindSystemNote build() {
            // Each of the six criteria is converted the same way: a missing or empty list gives
            // Collections.emptySet(), exactly one value gives an immutable singleton, and more
            // values are copied into a LinkedHashSet that drops duplicates, keeps first-seen order
            // and is wrapped unmodifiable. Example: ids [a, b, a] becomes the set {a, b}.
            Set<@NotNull UUID> ids;
            switch (this.ids == null ? 0 : this.ids.size()) {
            case 0: ids = Collections.emptySet(); break;
            case 1: ids = Collections.singleton(this.ids.get(0)); break;
            // The initial capacity is n plus about a third: n = 2 gives 1 + 2 + 0 = 3 because (2 -
            // 3) / 3 truncates to 0, n = 4 gives 5 and n = 10 gives 13. Above the size threshold
            // the formula is skipped and the capacity is pinned to Integer.MAX_VALUE, so the int
            // arithmetic cannot overflow.
            default: ids = new LinkedHashSet<>(this.ids.size() < 1073741824 ? 1 + this.ids.size() + (this.ids.size() - 3) / 3 : Integer.MAX_VALUE);
					 ids.addAll(this.ids);
					 ids = Collections.unmodifiableSet(ids);
			}

            Set<@NotNull String> traceIds;
            switch (this.traceIds == null ? 0 : this.traceIds.size()) {
            case 0: traceIds = Collections.emptySet(); break;
            case 1: traceIds = Collections.singleton(this.traceIds.get(0)); break;
            default: traceIds = new LinkedHashSet<>(this.traceIds.size() < 1073741824 ? 1 + this.traceIds.size() + (this.traceIds.size() - 3) / 3 : Integer.MAX_VALUE);
					 traceIds.addAll(this.traceIds);
					 traceIds = Collections.unmodifiableSet(traceIds);
			}

            Set<@NotNull ResourceType> resourceTypes;
            switch (this.resourceTypes == null ? 0 : this.resourceTypes.size()) {
            case 0: resourceTypes = Collections.emptySet(); break;
            case 1: resourceTypes = Collections.singleton(this.resourceTypes.get(0)); break;
            default: resourceTypes = new LinkedHashSet<>(this.resourceTypes.size() < 1073741824 ? 1 + this.resourceTypes.size() + (this.resourceTypes.size() - 3) / 3 : Integer.MAX_VALUE);
					 resourceTypes.addAll(this.resourceTypes);
					 resourceTypes = Collections.unmodifiableSet(resourceTypes);
			}

            Set<@NotNull UUID> resourceIds;
            switch (this.resourceIds == null ? 0 : this.resourceIds.size()) {
            case 0: resourceIds = Collections.emptySet(); break;
            case 1: resourceIds = Collections.singleton(this.resourceIds.get(0)); break;
            default: resourceIds = new LinkedHashSet<>(this.resourceIds.size() < 1073741824 ? 1 + this.resourceIds.size() + (this.resourceIds.size() - 3) / 3 : Integer.MAX_VALUE);
					 resourceIds.addAll(this.resourceIds);
					 resourceIds = Collections.unmodifiableSet(resourceIds);
			}

            Set<@NotNull String> notes;
            switch (this.notes == null ? 0 : this.notes.size()) {
            case 0: notes = Collections.emptySet(); break;
            case 1: notes = Collections.singleton(this.notes.get(0)); break;
            default: notes = new LinkedHashSet<>(this.notes.size() < 1073741824 ? 1 + this.notes.size() + (this.notes.size() - 3) / 3 : Integer.MAX_VALUE);
					 notes.addAll(this.notes);
					 notes = Collections.unmodifiableSet(notes);
			}

            Set<@NotNull UUID> triggeredByIdentityIds;
            switch (this.triggeredByIdentityIds == null ? 0 : this.triggeredByIdentityIds.size()) {
            case 0: triggeredByIdentityIds = Collections.emptySet(); break;
            case 1: triggeredByIdentityIds = Collections.singleton(this.triggeredByIdentityIds.get(0)); break;
            default: triggeredByIdentityIds = new LinkedHashSet<>(this.triggeredByIdentityIds.size() < 1073741824 ? 1 + this.triggeredByIdentityIds.size() + (this.triggeredByIdentityIds.size() - 3) / 3 : Integer.MAX_VALUE);
					 triggeredByIdentityIds.addAll(this.triggeredByIdentityIds);
					 triggeredByIdentityIds = Collections.unmodifiableSet(triggeredByIdentityIds);
			}
            // The built object holds only sets created here, so later changes to this builder's
            // lists do not reach it.
            return new FindSystemNote(ids, traceIds, resourceTypes, resourceIds, notes, triggeredByIdentityIds);
        }
    }


}
