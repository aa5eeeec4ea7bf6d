package app.identity
