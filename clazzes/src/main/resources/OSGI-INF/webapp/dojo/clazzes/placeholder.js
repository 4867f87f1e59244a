/* Placeholder: the clazzes scripts are the maker's own and cannot be had; this bundle serves this file in their place. */
