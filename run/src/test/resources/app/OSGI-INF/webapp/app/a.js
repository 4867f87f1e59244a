/* Module a: a comment that compression drops. */
define(["./c"], function(c) {
	var someLongLocalName = c.value * 2;
	return { value: someLongLocalName };
});
