// The application's main module.
define(["app/a", "app/b", "dojo/_base/declare", "dojo/text!app/templates/view.html"], function(a, b, declare, template) {
	return declare(null, { templateString: template, total: a.value + b.value });
});
